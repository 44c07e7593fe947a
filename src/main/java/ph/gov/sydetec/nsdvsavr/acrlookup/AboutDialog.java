package ph.gov.sydetec.nsdvsavr.acrlookup;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.widget.TextView;

//AboutDialog class extends Dialog as parent.
public class AboutDialog extends Dialog {
	private static Context mContext;
	//Constructor
	public AboutDialog(Context context) {
		super(context);
		mContext = context;

		this.setTitle(Html.fromHtml("<h3>ACR Search</h3>"));//Sets the title for AboutDialog Layout
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Falls back to an empty version name if the package lookup fails, so the info text reads
		// "Version " with no number rather than the dialog failing to open.
		String versionName;
		try {
		    versionName = mContext.getPackageManager().getPackageInfo(
		           mContext.getPackageName(), 0 ).versionName;
		} catch ( PackageManager.NameNotFoundException exception ) {
		    exception.printStackTrace();
		    versionName = "";
		}
		// The layout must be set before findViewById below, otherwise both TextViews come back
		// null.
		setContentView(R.layout.about_dialog);//Sets the layout to be inflated to the AboutDialog

		//Displays the legal notice to the TextView
		TextView legalTextView = (TextView) findViewById(R.id.legalText);
		legalTextView.setText("All Rights Reserved. Not liable for any damage incurred from use of this software including but not limited to : monetary loss,data loss, etc...");
		legalTextView.setTextColor(Color.DKGRAY);
		
		
		// Gets the TextView from the Layout which consists only of the version and developer info
		TextView infoTextView = (TextView) findViewById(R.id.infoText);

		// Displays the version and developer info to the TextView
		infoTextView.setText(Html.fromHtml("Version "+versionName +"<br/>www.ratelookup.example <br/><br>Developed by <br>Sample Public <br>Benefits Agency"));
		infoTextView.setLinkTextColor(Color.GREEN);
		// Turns the web address in the info text into a tappable link, shown in the green link
		// color set above.
		Linkify.addLinks(infoTextView, Linkify.ALL);//Linkifies the TextView to make it clickable.
	}
}
