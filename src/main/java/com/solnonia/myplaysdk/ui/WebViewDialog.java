/*
 * A full-screen dialog whose WebView fills a vertical layout; it loads the URL each time it starts
 * and destroys the WebView when it stops. Links whose scheme is not http are handed to other apps
 * through intents, and JavaScript and DOM storage are enabled. Before showing the dialog, callers
 * can expose an object to page scripts as AndroidFunction, replace the WebViewClient, or add an OK
 * button below the page.
 */
package com.solnonia.myplaysdk.ui;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.solnonia.myplaysdk.app.Sdk;

import java.net.URISyntaxException;

public class WebViewDialog extends Dialog {
	
	private Context context;
	private String title;
	private String url;
	private WebView webview;
	private LinearLayout layout;
	
	public WebViewDialog(Context context, String title, String url) {
		super(context, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
		this.context = context;
		this.title = title;
		this.url = url;
		initWebView();
		layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		// Zero height with weight 1 makes the WebView take the space that is left, so a close
		// button added later still fits below it.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
		layout.addView(webview, lp);
	}

	private void initWebView() {
		webview = new WebView(context);
		webview.setWebChromeClient(new WebChromeClient());
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean handled = false;
				// non-http schemes are handed to other apps via an intent
				if (!url.startsWith("http")) {
					try {
						Intent intent = Intent.parseUri(url, 0);
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						// Clearing the component and selector makes the system resolve the target
						// among activities that accept browsable intents, rather than a component
						// named inside the URI.
						intent.setComponent(null);
						intent.setSelector(null);
						context.startActivity(intent);
					} catch (URISyntaxException | ActivityNotFoundException e) {
						e.printStackTrace();
					}
					// The URL counts as handled even when parsing or launching fails, so the
					// WebView never tries to load a URL that is not http.
					handled = true;
				}
				return handled;
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				String errUrl = error.getUrl();
				boolean isTestEnv = errUrl.startsWith("https://uat");
				if (isTestEnv) {
					handler.proceed();
				} else {
					handler.cancel();
					Sdk.getInstance().showAlert(context, error.toString());
				}
			}
		});
		WebSettings settings = webview.getSettings();
        settings.setBuiltInZoomControls(true);
		settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
	}
	
	public void addJavascriptInterface(Object jsInterface) {
		webview.addJavascriptInterface(jsInterface, "AndroidFunction");
	}
	
	/**
	 * Replacing the client drops the link handling set in initWebView.
	 */
	public void setWebViewClient(WebViewClient client) {
		webview.setWebViewClient(client);
	}
	
	/**
	 * Call this before the dialog is shown, so the button is already in the layout that onCreate
	 * installs.
	 */
	public void enableCloseButton() {
		Button close = new Button(context);
		close.setText("OK");
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		layout.addView(close, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		setContentView(layout);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The URL is loaded again every time the dialog starts.
		webview.loadUrl(url);
	}

	@Override
	protected void onStop() {
		// The WebView is destroyed whenever the dialog stops, so each display needs a new
		// WebViewDialog.
		webview.destroy();
		super.onStop();
	}

}
