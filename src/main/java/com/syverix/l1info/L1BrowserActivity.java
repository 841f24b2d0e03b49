package com.syverix.l1info;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * In-app browser for the ticket links of the calendar, used when custom tabs are not available.
 */
public class L1BrowserActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browser);
		WebView webView = (WebView) findViewById(R.id.WebView);
		// Links open in this view rather than in another browser
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.getString("tickets_url") != null) {
			webView.loadUrl(extras.getString("tickets_url"));
		}
	}
}
