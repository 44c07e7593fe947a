/*
 * Shows one page in a WebView, loading the URL passed under EXTRA_FILE.
 */
package ph.gov.sydetec.nsdvsavr.acrlookup;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class HtmlActivity extends Activity {

	public static final String EXTRA_FILE = "file";
	WebView browser;
	
		@Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.html);
	 
	        browser = (WebView) findViewById(R.id.browser);
	        browser.loadUrl(this.getIntent().getStringExtra(EXTRA_FILE));	        
	    }
}
