/*
 * Shows a full-screen WebView with JavaScript turned on and loads the URL left in
 * AndroidClass.m_needOpenUrl. When no URL is set, the view stays blank.
 */
package com.obbenex.warcraft;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page that AndroidClass.OpenURL stored in m_needOpenUrl.
 */
public class WebViewActivity extends Activity {
	WebView m_WebView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_WebView = new WebView(this);
		m_WebView.getSettings().setJavaScriptEnabled(true);
		// Links open inside this view instead of leaving the game for a browser.
		m_WebView.setWebViewClient(new WebViewClient());
		setContentView(m_WebView);
		if (AndroidClass.m_needOpenUrl != null) {
			m_WebView.loadUrl(AndroidClass.m_needOpenUrl);
		}
	}
}
