/*
 * Shows the case rate details for one item whose case rate id and item code arrive as intent
 * extras, and redraws them for each health care institution type chosen in a spinner. Each
 * selection starts a LoadCaseRateTask. The task queries the shared SqlDBHelper on a background
 * thread, then on the UI thread fills the labels and shows or hides the table rows for the first
 * and second case rates, based on the fees and the per-facility flags of the returned row. The
 * helper is opened in onCreate and shared by every task. The options menu opens the about dialog
 * or a help page.
 */
package ph.gov.sydetec.nsdvsavr.acrlookup;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;

public class CaseRateDetailActivity extends Activity {
	/**
	 * pHCIType in each task is this spinner's selected item's toString(), so its entries must
	 * match the facility names compared in onPostExecute letter for letter; an entry that matches
	 * none of them passes every facility check.
	 */
	private Spinner hciTypeSpinner;
	
	//Constant Variable
	public final int ABOUT = Menu.NONE;

	//Temporary Variables
	SqlDBHelper DBHelper = null;

	/**
	 * These item labels are rewritten on every load from the current cursor row, whatever facility
	 * type is selected.
	 */
	private TextView lblGroupDescription = null;
	private TextView lblItemCodeLabel = null;
	private TextView lblItemCode = null;
	private TextView lblItemDescription = null;
	private TextView lblItemEffectivity = null;
	
	/**
	 * The first case rate fee labels are written only when that rate applies; otherwise their rows
	 * are hidden and they keep whatever text they had.
	 */
	private TextView lblFirstCaseRateHCIFee = null;
	private TextView lblFirstCaseRateProfFee = null;
	private TextView lblFirstCaseRateFee = null;
	
	/**
	 * The same holds for the second case rate labels.
	 */
	private TextView lblSecondCaseRateHCIFee = null;
	private TextView lblSecondCaseRateProfFee = null;
	private TextView lblSecondCaseRateFee = null;
	
		@Override
	    protected void onCreate(Bundle savedInstanceState) 
	    {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_case_rate_detail_activity);
	        
	        //Assign Control to Variables
	        lblGroupDescription = (TextView) findViewById(R.id.lblGroupDescription);
	        lblItemCodeLabel = (TextView) findViewById(R.id.lblItemCodeLabel);
	        lblItemCode = (TextView) findViewById(R.id.lblItemCode);
	        lblItemDescription = (TextView) findViewById(R.id.lblItemDescription);
	        lblItemEffectivity = (TextView) findViewById(R.id.lblItemEffectivity);
	        
	        lblFirstCaseRateHCIFee = (TextView) findViewById(R.id.lblFirstCaseRateHCIFee);
	        lblFirstCaseRateProfFee = (TextView) findViewById(R.id.lblFirstCaseRateProfFee);
	        lblFirstCaseRateFee = (TextView) findViewById(R.id.lblfirstCaseRateFee);
	        
	        lblSecondCaseRateHCIFee = (TextView) findViewById(R.id.lblSecondCaseRateHCIFee);
	        lblSecondCaseRateProfFee = (TextView) findViewById(R.id.lblSecondCaseRateProfFee);
	        lblSecondCaseRateFee = (TextView) findViewById(R.id.lblSecondCaseRateFee);
	        
	        hciTypeSpinner = (Spinner) findViewById(R.id.hciType);
	        // A selection is the only shown path that starts a LoadCaseRateTask, so the details
	        // first appear when the spinner reports its first selection.
	        hciTypeSpinner.setOnItemSelectedListener(onItemSelect);
	        
	        // The database stays open for the life of the activity, since every LoadCaseRateTask
	        // reads through DBHelper. It is closed after them, from onDestroy.
	        DBHelper = new SqlDBHelper(this);
			DBHelper.openDatabase();
			
			Log.d("CaseRateDetailActivity onCreate", "onCreate!");
			
	    }
		
		@Override
	    protected void onDestroy() {
	        // A LoadCaseRateTask may still be reading, so the database is closed after it.
	        DBHelper.closeAfterTasks();
	        super.onDestroy();
	    }
		
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			MenuInflater inflater = new MenuInflater(this);
			inflater.inflate(R.menu.options, menu);
			return super.onCreateOptionsMenu(menu);
		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			
			// Every branch, and any other item id, ends by returning true, so the event is always
			// reported as handled.
			switch (item.getItemId()) {
			case R.id.about:
				AboutDialog about = new AboutDialog(this);
				about.show();
				break;
			case R.id.help:
				// HtmlActivity loads whatever URL is put under EXTRA_FILE; here it is the bundled
				// help page in the app's assets.
				Intent htmlView = new Intent(this, HtmlActivity.class);
				htmlView.putExtra(HtmlActivity.EXTRA_FILE,
						"file:///android_asset/info/help.html");
				startActivity(htmlView);
				return true;
			}
			
			return true;

		}
		
/**
 * Each selection starts a new task even if an earlier one has not finished; the screen ends up
 * showing the result of whichever task's onPostExecute runs last.
 */
private AdapterView.OnItemSelectedListener onItemSelect =
	    new AdapterView.OnItemSelectedListener() 
	{
	    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
	    {
	    	// The toast names the chosen type, e.g. "Level 1 Hospital Rates".
	    	Toast.makeText(parent.getContext(), 
    				  parent.getItemAtPosition(pos).toString()
    				  +" Rates", Toast.LENGTH_SHORT).show();
	    	
	    	// The extras are read again on every selection.
	    	String caseRateId = getIntent().getStringExtra(SearchListActivity.EXTRA_CASERATE_ID);
			String itemCode = getIntent().getStringExtra(SearchListActivity.EXTRA_ITEM_CODE);
			String hciType = parent.getItemAtPosition(pos).toString();
			
			Log.d("CaseRateDetailActivity OnItemSelectedListener onItemSelected", "onItemSelected!");
			
			new LoadCaseRateTask(caseRateId, itemCode, hciType).execute();
	    }

	    public void onNothingSelected(AdapterView<?> adapterView) 
	    {
	        return;
	    }
	};
	

/**
 * The task keeps the three query inputs, runs the query in doInBackground and makes all view
 * changes in onPostExecute, which runs on the UI thread. The cursor belongs to the task and is
 * closed at the end of onPostExecute.
 */
private class LoadCaseRateTask extends AsyncTask<Void, Void, Void> {

		private Cursor c = null;
		private String pCRCode = "";
		private String pItemCode = "";
		private String pHCIType = "";
			
		public LoadCaseRateTask(String paramCRCode, String paramItemCode, String paramHCIType) {
			pCRCode = paramCRCode;
			pItemCode = paramItemCode;
			pHCIType = paramHCIType;
			
			Log.d("CaseRateDetailActivity LoadCaseRateTask", "LoadCaseRateTask!");
		}

		protected Void doInBackground(Void... voids) {
		    
		    // Only the case rate id and item code go into the query; the facility type changes
		    // only what is shown, not which row is read.
		    c = DBHelper.getCaseRateInfo(pCRCode, pItemCode);
			// The count is discarded. For a lazily filled cursor such as SQLite's, this call makes
			// the query run here, off the UI thread, rather than on the first read in
			// onPostExecute.
			c.getCount();
			// Every getter in onPostExecute reads this first row; any further rows are ignored.
			c.moveToFirst();
			
			Log.d("CaseRateDetailActivity LoadCaseRateTask", "doInBackground!");
			
		    return null;
		}
		
		public void onPostExecute(Void result) {
			
			// 'P' is a literal prefix, with grouping and two decimals, e.g. 1234567.891 gives
			// "P1,234,567.89" and 0 gives "P0.00".
			DecimalFormat formatter = new DecimalFormat("P#,##0.00");
			
			lblGroupDescription.setText(DBHelper.getCRGroupDescription(c));
			lblItemCodeLabel.setText(DBHelper.getItemCodeLabel(c));
			lblItemCode.setText(DBHelper.getItemCode(c, false));
			lblItemDescription.setText(DBHelper.getItemDescription(c, false));
			
			String effectivityStart = DBHelper.getEffStartDate(c);
			String effectivityEnd = DBHelper.getEffEndDate(c);
			
			String effectivity;
			
			// An end date of 12/31/9999 is shown as open-ended, e.g. "01/01/2020 onwards"; any
			// other end gives "01/01/2020 to 06/30/2021".
			if (effectivityEnd.equals("12/31/9999")){
				effectivity = effectivityStart + " onwards";
			}
			else {
				effectivity = effectivityStart + " to " + effectivityEnd;
			}
			
			lblItemEffectivity.setText(effectivity);
			
			TableRow itemDescriptionRow = (TableRow) findViewById(R.id.itemDescriptionRow);
			// The description row is hidden when it would only repeat the group description.
			if (DBHelper.getCRGroupDescription(c).equals(DBHelper.getItemDescription(c, false))){
				itemDescriptionRow.setVisibility(View.GONE);
			}
			else {
				itemDescriptionRow.setVisibility(View.VISIBLE);
			}
			
			TableRow firstCaseRateHCIFeeLabelRow = (TableRow) findViewById(R.id.firstCaseRateHCIFeeLabelRow);
			TableRow firstCaseRateProfFeeLabelRow = (TableRow) findViewById(R.id.firstCaseRateProfFeeLabelRow);
			TableRow firstCaseRateFeeLabelRow = (TableRow) findViewById(R.id.firstCaseRateFeeLabelRow);
			TableRow firstCaseRateNotApplicableLabelRow = (TableRow) findViewById(R.id.firstCaseRateNotApplicableLabelRow);
			TableRow firstCaseRateHospitalChargesLabelRow = (TableRow) findViewById(R.id.firstCaseRateHospitalChargesLabelRow);
			
			
			// The first case rate applies when its fee is nonzero and the row's flag for the
			// selected facility type is not "F". Each clause has the form "not this type, or flag
			// is not F", so only the clause for the selected type can fail. For example, "Level 2
			// Hospital" with a Level Two flag of "F" fails, while any other flag value, not only
			// "T", passes.
			if (((DBHelper.getFirstCaseRateFee(c)) != 0)
					&& ((!pHCIType.equals("Ambulatory Surgical Clinic") || !DBHelper.getCheckFacilityASC(c).equals("F"))) 
					&& (!pHCIType.equals("Animal Bite Treatment Center") || !DBHelper.getCheckFacilityABTC(c).equals("F"))
					&& (!pHCIType.equals("Community Isolation Unit") || !DBHelper.getCheckFacilityCIU(c).equals("F"))
					&& (!pHCIType.equals("Drug Abuse Treatment and Rehabilitation Center") || !DBHelper.getCheckFacilityDATRC(c).equals("F"))
					&& (!pHCIType.equals("Diagnostic Service Provider") || !DBHelper.getCheckFacilityDSP(c).equals("F"))
					&& (!pHCIType.equals("Free-Standing Dialysis Clinic") || !DBHelper.getCheckFacilityFSDC(c).equals("F"))
					&& (!pHCIType.equals("HIV Treatment Hub") || !DBHelper.getCheckFacilityHIVTH(c).equals("F"))
					&& (!pHCIType.equals("Level 1 Hospital") || !DBHelper.getCheckFacilityLevelOne(c).equals("F"))
					&& (!pHCIType.equals("Level 2 Hospital") || !DBHelper.getCheckFacilityLevelTwo(c).equals("F"))
					&& (!pHCIType.equals("Level 3 Hospital") || !DBHelper.getCheckFacilityLevelThree(c).equals("F"))
					&& (!pHCIType.equals("Maternity Care Package Provider") || !DBHelper.getCheckFacilityMAT(c).equals("F"))
					&& (!pHCIType.equals("Outpatient Malaria Center") || !DBHelper.getCheckFacilityOPMC(c).equals("F"))
					&& (!pHCIType.equals("PCB/EPCB Provider") || !DBHelper.getCheckFacilityPCB(c).equals("F"))
					&& (!pHCIType.equals("Primary Care Facility - Infirmary/Dispensary") || !DBHelper.getCheckFacilityPCF(c).equals("F"))
					&& (!pHCIType.equals("Rural Health Unit") || !DBHelper.getCheckFacilityRHU(c).equals("F"))
					&& (!pHCIType.equals("TBDOTS Center") || !DBHelper.getCheckFacilityTBDOTSC(c).equals("F"))) {
				// Items whose code starts with C19 show only the total fee row, without the HCI
				// and professional fee split.
				if (DBHelper.getItemCode(c, false).startsWith("C19")) {
					firstCaseRateHCIFeeLabelRow.setVisibility(View.GONE);
					firstCaseRateProfFeeLabelRow.setVisibility(View.GONE);
				} else {
					firstCaseRateHCIFeeLabelRow.setVisibility(View.VISIBLE);
					firstCaseRateProfFeeLabelRow.setVisibility(View.VISIBLE);
				}
				firstCaseRateFeeLabelRow.setVisibility(View.VISIBLE);
				firstCaseRateNotApplicableLabelRow.setVisibility(View.GONE);
				firstCaseRateHospitalChargesLabelRow.setVisibility(View.GONE);
				// Primary care facilities take their own amounts from the PCF getters instead of
				// the first case rate amounts, though the nonzero test above still uses the first
				// case rate fee.
				if (pHCIType.equals("Primary Care Facility - Infirmary/Dispensary")) {
					lblFirstCaseRateHCIFee.setText(formatter.format(DBHelper.getPCFCaseRateHCIFee(c)));
					lblFirstCaseRateProfFee.setText(formatter.format(DBHelper.getPCFCaseRateProfFee(c)));
					lblFirstCaseRateFee.setText(formatter.format(DBHelper.getPCFCaseRateFee(c)));
				}
				else {
					lblFirstCaseRateHCIFee.setText(formatter.format(DBHelper.getFirstCaseRateHCIFee(c)));
					lblFirstCaseRateProfFee.setText(formatter.format(DBHelper.getFirstCaseRateProfFee(c)));
					lblFirstCaseRateFee.setText(formatter.format(DBHelper.getFirstCaseRateFee(c)));
				}
			} else {
				firstCaseRateHCIFeeLabelRow.setVisibility(View.GONE);
				firstCaseRateProfFeeLabelRow.setVisibility(View.GONE);
				firstCaseRateFeeLabelRow.setVisibility(View.GONE);
				// A C19FRP item at a Level 1, 2 or 3 hospital whose flag is exactly "T" shows the
				// hospital charges row instead of "not applicable". Since this is the else branch,
				// that happens only when the first case rate fee is 0.
				if (DBHelper.getItemCode(c, false).equals("C19FRP") && (
						(pHCIType.equals("Level 1 Hospital") && DBHelper.getCheckFacilityLevelOne(c).equals("T")) ||
						(pHCIType.equals("Level 2 Hospital") && DBHelper.getCheckFacilityLevelTwo(c).equals("T")) ||
						(pHCIType.equals("Level 3 Hospital") && DBHelper.getCheckFacilityLevelThree(c).equals("T")) )) 
				{
					firstCaseRateNotApplicableLabelRow.setVisibility(View.GONE);
					firstCaseRateHospitalChargesLabelRow.setVisibility(View.VISIBLE);			
				}
				else {
					firstCaseRateNotApplicableLabelRow.setVisibility(View.VISIBLE);
					firstCaseRateHospitalChargesLabelRow.setVisibility(View.GONE);
				}
			}
			
			TableRow secondCaseRateHCIFeeLabelRow = (TableRow) findViewById(R.id.secondCaseRateHCIFeeLabelRow);
			TableRow secondCaseRateProfFeeLabelRow = (TableRow) findViewById(R.id.secondCaseRateProfFeeLabelRow);
			TableRow secondCaseRateFeeLabelRow = (TableRow) findViewById(R.id.secondCaseRateFeeLabelRow);
			TableRow secondCaseRateNotApplicableLabelRow = (TableRow) findViewById(R.id.secondCaseRateNotApplicableLabelRow);
			
			
			// The same per-type rule applies as for the first case rate, with Level 1 to 3
			// hospitals included. Ambulatory surgical clinics and primary care facilities must
			// also have a secondary case rate flag other than "F".
			if ((DBHelper.getSecondCaseRateFee(c)) != 0 
					&& ((!pHCIType.equals("Level 1 Hospital")) || !DBHelper.getCheckFacilityLevelOne(c).equals("F")) 
					&& (!pHCIType.equals("Level 2 Hospital") || !DBHelper.getCheckFacilityLevelTwo(c).equals("F"))
					&& (!pHCIType.equals("Level 3 Hospital") || !DBHelper.getCheckFacilityLevelThree(c).equals("F"))
					&& ((!pHCIType.equals("Ambulatory Surgical Clinic")) || (!DBHelper.getCheckFacilityASC(c).equals("F") && (!DBHelper.getCheckASCSecondaryCR(c).equals("F"))) )
					&& (!pHCIType.equals("Animal Bite Treatment Center") || !DBHelper.getCheckFacilityABTC(c).equals("F"))
					&& (!pHCIType.equals("Community Isolation Unit") || !DBHelper.getCheckFacilityCIU(c).equals("F"))
					&& (!pHCIType.equals("Drug Abuse Treatment and Rehabilitation Center") || !DBHelper.getCheckFacilityDATRC(c).equals("F"))
					&& (!pHCIType.equals("Diagnostic Service Provider") || !DBHelper.getCheckFacilityDSP(c).equals("F"))
					&& (!pHCIType.equals("Free-Standing Dialysis Clinic") || !DBHelper.getCheckFacilityFSDC(c).equals("F"))
					&& (!pHCIType.equals("HIV Treatment Hub") || !DBHelper.getCheckFacilityHIVTH(c).equals("F"))
					&& (!pHCIType.equals("Maternity Care Package Provider") || !DBHelper.getCheckFacilityMAT(c).equals("F"))
					&& (!pHCIType.equals("Outpatient Malaria Center") || !DBHelper.getCheckFacilityOPMC(c).equals("F"))
					&& (!pHCIType.equals("PCB/EPCB Provider") || !DBHelper.getCheckFacilityPCB(c).equals("F"))
					&& ((!pHCIType.equals("Primary Care Facility - Infirmary/Dispensary")) || (!DBHelper.getCheckFacilityPCF(c).equals("F") && (!DBHelper.getCheckPCFSecondaryCR(c).equals("F"))) )
					&& (!pHCIType.equals("Rural Health Unit") || !DBHelper.getCheckFacilityRHU(c).equals("F"))
					&& (!pHCIType.equals("TBDOTS Center") || !DBHelper.getCheckFacilityTBDOTSC(c).equals("F"))) 
				{
					secondCaseRateHCIFeeLabelRow.setVisibility(View.VISIBLE);
					secondCaseRateProfFeeLabelRow.setVisibility(View.VISIBLE);
					secondCaseRateFeeLabelRow.setVisibility(View.VISIBLE);
					secondCaseRateNotApplicableLabelRow.setVisibility(View.GONE);
					// The second case rate has no facility-specific amounts and no C19 handling;
					// when it applies, all three fee rows show.
					lblSecondCaseRateHCIFee.setText(formatter.format(DBHelper.getSecondCaseRateHCIFee(c)));
					lblSecondCaseRateProfFee.setText(formatter.format(DBHelper.getSecondCaseRateProfFee(c)));
					lblSecondCaseRateFee.setText(formatter.format(DBHelper.getSecondCaseRateFee(c)));
				}
				else {
					secondCaseRateHCIFeeLabelRow.setVisibility(View.GONE);
					secondCaseRateProfFeeLabelRow.setVisibility(View.GONE);
					secondCaseRateFeeLabelRow.setVisibility(View.GONE);
					secondCaseRateNotApplicableLabelRow.setVisibility(View.VISIBLE);
				}
			

			
			// The cursor is closed only after its last read above; no later code in this task uses
			// it.
			c.close();
			
			Log.d("CaseRateDetailActivity LoadCaseRateTask", "onPostExecute!");
		}
	}
}
