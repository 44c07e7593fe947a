/*
 * Collects up to three search criteria (an ICD code, an RVS code and a description) and passes
 * them to SearchListActivity as intent extras. The search is refused only when all three fields
 * are empty. On the first launch, as recorded in the default shared preferences, it asks
 * SqlDBHelper to copy the bundled database and then stores a flag so later launches skip the copy.
 * The options menu opens AboutDialog or the help page in HtmlActivity, and the clear button
 * empties all three fields.
 */
package ph.gov.sydetec.nsdvsavr.acrlookup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;

public class MainActivity extends Activity {
	
	public final int ABOUT = Menu.NONE;
	public static final String EXTRA_ICD = "extraICD";
	public static final String EXTRA_RVS = "extraRVS";
	public static final String EXTRA_DESCRIPTION = "extraDescription";
	/**
	 * Never put by this class, so each new search reads the default true in SearchListActivity and
	 * shows its record-count dialog.
	 */
	public static final String EXTRA_DO_INFO_DIALOG = "extraDoInfoDialog";
	/**
	 * Declared as TextView but filled with the EditText views in onCreate; they stay null until
	 * then.
	 */
	private TextView edtICDCode = null;
	private TextView edtRVSCode = null;
	private TextView edtDescription = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		edtICDCode = (EditText)findViewById(R.id.edtICDCode);
		edtRVSCode = (EditText)findViewById(R.id.edtRVSCode);
		edtDescription = (EditText)findViewById(R.id.edtDescription);		
	
		final Button searchButton = (Button) findViewById(R.id.btnSearch);
		searchButton.setOnClickListener(onSearch);
	
		final Button clearButton = (Button) findViewById(R.id.btnClear);
		clearButton.setOnClickListener(onClear);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);		
		// A missing key reads as true, so a fresh install takes the copy branch once.
		boolean firstrun = prefs.getBoolean("PHIC_APP1_FIRSTRUN", true);
		if (firstrun) {
			//copy the bundled database to the device's internal storage
			SqlDBHelper dBHelper = new SqlDBHelper(this);
			try {
				dBHelper.copyDataBase();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// This helper is used only for the copy; SearchListActivity creates and opens its own.
			dBHelper.close();
			// thereafter, do this (below) to avoid another onFirstRun:
			firstrun = false;
			SharedPreferences.Editor FirstRunEdit = prefs.edit();
			FirstRunEdit.putBoolean("PHIC_APP1_FIRSTRUN", firstrun);
			// commit writes synchronously, so the flag is stored before onCreate returns.
			FirstRunEdit.commit();
		}			
	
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
		// Unrecognised items are also reported as handled.
		return(true);
	}
	
	private View.OnClickListener onSearch = new View.OnClickListener() {
		public void onClick(View v) {
			String icd = edtICDCode.getText().toString();
			String rvs = edtRVSCode.getText().toString(); 
			String description = edtDescription.getText().toString();		
			
			// The warning needs all three fields empty; e.g. a description of "fever" alone
			// launches the search with ICD and RVS sent as "".
			if (icd.equals("") && rvs.equals("") && description.equals("")){
				AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create(); 
				alertDialog.setTitle("Warning!");
				alertDialog.setMessage("Search criteria must not be blank.");
				// The button only dismisses the dialog, leaving the entered text in place.
				alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				    				    				 
				alertDialog.setIcon(R.drawable.caserates_icon6);
				alertDialog.show();				
			}
			else {
				Intent i = new Intent(MainActivity.this, SearchListActivity.class);
				i.putExtra(MainActivity.EXTRA_ICD, icd); //to be used by SearchListActivity
				i.putExtra(MainActivity.EXTRA_RVS, rvs);
				i.putExtra(MainActivity.EXTRA_DESCRIPTION, description);
				startActivity(i);
			}
		}
	};

	
	private View.OnClickListener onClear = new View.OnClickListener() {
		public void onClick(View v) {
			edtICDCode.setText("");
			edtRVSCode.setText("");
			edtDescription.setText("");
		}
	};	

}
