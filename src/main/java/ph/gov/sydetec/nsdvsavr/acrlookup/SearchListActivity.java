/*
 * Shows the results of a case-rate search: it reads the three criteria from MainActivity's intent,
 * opens the database through SqlDBHelper and runs the query in LoadCursorTask off the main thread.
 * When the task finishes, its cursor backs a CaseRateAdapter whose rows CaseRateHolder fills
 * through the helper's column getters, and a dialog reports the record count. Tapping a row moves
 * the adapter's cursor and opens CaseRateDetailActivity with that row's case-rate and item codes.
 * onDestroy cancels the task, closes the adapter's cursor and asks the helper to close after
 * running tasks.
 */
package ph.gov.sydetec.nsdvsavr.acrlookup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;

public class SearchListActivity extends Activity {

	public final int ABOUT = Menu.NONE;
	public static final String EXTRA_CASERATE_ID="caseRateID";
	public static final String EXTRA_ITEM_CODE="itemCode";
	public static final String SELECTED_ICD_DESC="selectedICDDesc";
	/**
	 * Static, so it is shared by all instances, but each onCreate overwrites it from the intent.
	 */
	private static boolean doShowInfoDialog = true;
	public SqlDBHelper dBHelper = null;
	private ListView list = null;
	private AsyncTask<Void, Void, Void> task = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_list);
		
		String ICD = getIntent().getStringExtra(MainActivity.EXTRA_ICD);
		String RVS = getIntent().getStringExtra(MainActivity.EXTRA_RVS);
		String DESCRIPTION = getIntent().getStringExtra(MainActivity.EXTRA_DESCRIPTION);	
		doShowInfoDialog = getIntent().getBooleanExtra(MainActivity.EXTRA_DO_INFO_DIALOG, true);
		getIntent().putExtra(SearchListActivity.SELECTED_ICD_DESC, "");
		
		dBHelper = new SqlDBHelper(this);	
		// An IOException is only printed, and the screen still goes on to start the query.
		try {
			//check if database exist, if it doesn't then create it
			dBHelper.createDatabase(); 
			dBHelper.openDatabase();
		} catch(IOException e) {
			e.printStackTrace();
		}
		
		list = (ListView) findViewById(R.id.lvResult);		
		list.setOnItemClickListener(onListItemClick);

		Log.d("onCreate", "SearchListActivity onCreate!");		
		
		task = new LoadCursorTask(ICD, RVS, DESCRIPTION).execute();
	}
	
	private class LoadCursorTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Filled on the worker thread and then either handed to the adapter in onPostExecute or
		 * closed in onCancelled.
		 */
		private Cursor c = null;
        private String ICD = "";
        private String RVS = "";
        private String DESCRIPTION = "";
        
        public LoadCursorTask(String ICD, String RVS, String DESCRIPTION) {
            this.ICD = ICD;
            this.RVS = RVS;
            this.DESCRIPTION = DESCRIPTION;
            Log.d("LoadCursorTask", "SearchListActivity LoadCursorTask!");
        }

        /**
         * Calling getCount on the worker thread makes the SQLite cursor run its query there, so
         * the list does not pay that cost on the main thread.
         */
        @Override
        protected Void doInBackground(Void... notUsed) {            
    		// Perform a search for the users entry on the databases of ICD and RVS.
    		c = dBHelper.searchCaseRate(ICD, RVS, DESCRIPTION); 
            //Count the cursor row
    		c.getCount();
            Log.d("LoadCursorTask", "SearchListActivity LoadCursorTask doInBackground!");
            return(null);
        }

        @Override
        public void onPostExecute(Void result) {
        	int count = 0;
        	CaseRateAdapter adapter = null;
        	// Honeycomb and later use the flags constructor, which passes 0 (no auto-requery);
        	// older versions use the two-argument form, which keeps the older auto-requery
        	// behaviour.
        	if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
        		adapter =	new CaseRateAdapter(SearchListActivity.this,c,0);
        	else 
        		adapter =	new CaseRateAdapter(SearchListActivity.this,c);
            list.setAdapter(adapter);
            //Count the cursor row
    		count = c.getCount();
    		
    		// Example: 0 rows gives "No records found!" with only Back, and 5 rows gives "5
    		// record(s) found!" with Ok and Back.
    		if (doShowInfoDialog){
    			//Create an instance of AlertDialog
    			doShowInfoDialog = false;
    			getIntent().putExtra(MainActivity.EXTRA_DO_INFO_DIALOG, false);
				AlertDialog.Builder diag = new AlertDialog.Builder(SearchListActivity.this);
				diag.setTitle("Information");
				if (count<=0)
					diag.setMessage("No records found!");
				else
					diag.setMessage(String.valueOf(count) + " record(s) found!");

				// With no results there is no Ok button, so the only choice, Back, closes this
				// screen.
				if (count>0)
					diag.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});    				 
				
				diag.setNegativeButton("Back", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						// finish returns to the search form that started this activity.
						finish();					
					}
				});    				    				 
			
					
				diag.setIcon(R.drawable.caserates_icon6);
				diag.create();
				diag.show();    			
    		}
    		
            Log.d("LoadCursorTask", "SearchListActivity LoadCursorTask onPostExecute!");
        }

        /**
         * Runs instead of onPostExecute once onDestroy has cancelled the task, so the cursor never
         * reaches the list and is closed here.
         */
        @Override
        protected void onCancelled() {
        	// The cursor is null if cancellation happened before doInBackground assigned it.
        	if (c != null)
        		c.close();
        }
    }

	@Override
	protected void onDestroy() {
		// A cancelled search shows no dialog for this finished screen.
		task.cancel(false);
		// The adapter is still null when the task has not posted; in that case the task's own
		// cursor is closed by onCancelled.
		if (list.getAdapter() != null)
			((CaseRateAdapter)list.getAdapter()).getCursor().close();
		// A search that is still running finishes before the database is closed.
		dBHelper.closeAfterTasks();
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = new MenuInflater(this);
		inflater.inflate(R.menu.options, menu);
		return(super.onCreateOptionsMenu(menu));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.about:
			new AboutDialog(this).show();
			return(true);
		case R.id.help:
			Intent i = new Intent(this, HtmlActivity.class);
			i.putExtra(HtmlActivity.EXTRA_FILE,"file:///android_asset/info/help.html");
			startActivity(i); 
			return(true);
		}
		// As in MainActivity, unmatched items are still reported as handled.
		return(true);
	}
	
	
	private AdapterView.OnItemClickListener onListItemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Moves the cursor shared with the list to the tapped row so that the helper's getters
			// read that row. The adapter repositions it itself before each bindView.
			Cursor c = ((CaseRateAdapter)list.getAdapter()).getCursor();
			c.moveToPosition(position);
			Intent i = new Intent(SearchListActivity.this, CaseRateDetailActivity.class);
			i.putExtra(SearchListActivity.EXTRA_CASERATE_ID, dBHelper.getCRCode(c));
			i.putExtra(SearchListActivity.EXTRA_ITEM_CODE, dBHelper.getItemCode(c,true));
			i.putExtra(SearchListActivity.SELECTED_ICD_DESC, "");
			startActivity(i);  
		}
	};
	
	/**
	 * newView inflates a row layout and stores a holder in its tag; bindView reuses that holder
	 * for recycled rows.
	 */
	class CaseRateAdapter extends CursorAdapter {
		public CaseRateAdapter(Context context, Cursor cursor) {
            super(context, cursor);
    		Log.d("CaseRateAdapter", "SearchListActivity CaseRateAdapter!");
        }
		
		public CaseRateAdapter(Context context, Cursor cursor, int flags) {
            // The flags argument is ignored, and 0 is always passed on.
            super(context, cursor, 0);
            Log.d("CaseRateAdapter", "SearchListActivity CaseRateAdapter!");
		}

		@Override
        public void bindView(View row, Context ctxt,
                             Cursor cursor) {
			// Every row reaching here was made by newView, so its tag is always a CaseRateHolder.
			CaseRateHolder holder = (CaseRateHolder)row.getTag();
			Log.d("CaseRateAdapter", "SearchListActivity CaseRateAdapter bindView!");
			holder.populateFrom(cursor, dBHelper);
        } 

		@Override
		public View newView(Context ctxt, Cursor cursor, 
		                          ViewGroup parent) {
			LayoutInflater inflater=getLayoutInflater();
			View row=inflater.inflate(R.layout.rowitem, parent, false);
			CaseRateHolder holder=new CaseRateHolder(row);			
			row.setTag(holder);
			Log.d("CaseRateAdapter", "SearchListActivity CaseRateAdapter newView!");
			return(row);
	 
		}	
	}
	
	/**
	 * Caches the four child views of one row so binding does not repeat the findViewById lookups.
	 */
	class CaseRateHolder {
		private TextView lblItemCodeLabel = null;
		private TextView lblItemCode = null;
		private TextView lblItemDescription = null;
		private ImageView typeIcon = null;

		public CaseRateHolder(View v) {
			lblItemCodeLabel = (TextView)v.findViewById(R.id.itemCodeLabel);
			lblItemCode = (TextView)v.findViewById(R.id.itemCode);
			lblItemDescription = (TextView)v.findViewById(R.id.itemDescription);
			typeIcon = (ImageView)v.findViewById(R.id.typeIcon);
    		Log.d("CaseRateHolder", "SearchListActivity CaseRateHolder!");
		}	
			
		void populateFrom(Cursor c, SqlDBHelper helper) {    		
			lblItemCode.setText(helper.getItemCode(c,true));
			lblItemDescription.setText(helper.getItemDescription(c,true));
			// Medical rows get the "ICD 10 Code:" label and the medical icon. All other rows are
			// treated as surgical and get the RVS label and the surgical icon.
			if (helper.isMedical(c)){
				lblItemCodeLabel.setText("ICD 10 Code:");
				typeIcon.setImageResource(R.drawable.medical_icon);
			}
			else {
				lblItemCodeLabel.setText("RVS Code:");
				typeIcon.setImageResource(R.drawable.surgical_icon);			
			}
    		Log.d("CaseRateHolder", "SearchListActivity CaseRateHolder populateFrom!");
		}		
	} 		
}
