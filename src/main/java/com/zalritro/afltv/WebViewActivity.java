package com.zalritro.afltv;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the page of the optional "URL" extra; with none, the service's site.
 */
public class WebViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		String url = getIntent().getStringExtra("URL");
		webView.loadUrl(url != null ? url : Global.baseURL);
	}
}
