/*
 * Builds an https URL from host, action and params and loads it in a WebView with JavaScript on. A
 * navigation to the redirect URI becomes one listener call. Both shouldOverrideUrlLoading and
 * onPageStarted go through handleRedirect. handleRedirect parses the query and fragment, reports
 * complete or cancel, then dismisses. The reported flag drops any later report from cancel() or a
 * second redirect. SSL errors are let through only when isStaging is set.
 */
package com.solnonia.login;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solnonia.login.utils.L;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A dialog that shows https://&lt;host&gt;/&lt;action&gt;?&lt;params&gt; in a WebView.
 * <p>
 * When params has a "redirect_uri", the dialog watches for the page going there (the OAuth
 * answer): with an access_token it reports onComplete(token, expiry) and closes; with an error
 * or without a token it reports onCancel and closes. Closing it by back or cancel() reports
 * onCancel. Each dialog reports once.
 */
public class WebDialog extends Dialog {

	private static final String REDIRECT_URI_PARAM = "redirect_uri";
	private static final String ACCESS_TOKEN_PARAM = "access_token";
	private static final String EXPIRES_IN_PARAM = "expires_in";
	private static final String ERROR_PARAM = "error";

	public interface OnCompleteListener {

		void onComplete(String access_token, Date expires);

		void onCancel();
	}

	private final String url;
	private final String redirectUri;
	private final boolean isStaging;
	private final OnCompleteListener onCompleteListener;
	private WebView webView;
	private boolean allowBack = true;
	/**
	 * Set by the first report of either kind; both reportComplete and reportCancel check it first.
	 */
	private boolean reported = false;

	public WebDialog(Context context, String host, String action, Bundle params,
			boolean isStaging, int theme, OnCompleteListener listener) {
		super(context, theme);
		this.isStaging = isStaging;
		this.onCompleteListener = listener;
		// Without redirect_uri, handleRedirect never matches, and the dialog reports only
		// onCancel, when it is cancelled.
		this.redirectUri = params == null ? null : params.getString(REDIRECT_URI_PARAM);
		this.url = buildUrl(host, action, params);
		setCancelable(allowBack);
		setCanceledOnTouchOutside(false);
		setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				reportCancel();
			}
		});
	}

	private static String buildUrl(String host, String action, Bundle params) {
		Uri.Builder builder = new Uri.Builder().scheme("https").encodedAuthority(host);
		if (action != null) {
			builder.appendEncodedPath(action);
		}
		if (params != null) {
			for (String key : params.keySet()) {
				Object value = params.get(key);
				// Each value is turned into a string and encoded, and a null value becomes an
				// empty parameter ("key="). Parameters follow the Bundle's key order, which is not
				// fixed.
				builder.appendQueryParameter(key, value == null ? "" : value.toString());
			}
		}
		return builder.build().toString();
	}

	/**
	 * @param allowBack true to let the back key close the dialog (reported as onCancel)
	 */
	public void setAllowBack(boolean allowBack) {
		this.allowBack = allowBack;
		// With false, the back key no longer cancels the dialog, so no onCancel comes from back.
		setCancelable(allowBack);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(getContext());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new DialogWebViewClient());
		setContentView(webView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// the query may carry ids, so only the page is logged
		L.d("WebDialog opens " + url.split("\\?")[0]);
		webView.loadUrl(url);
	}

	@Override
	public void dismiss() {
		if (webView != null) {
			// Stops the current page load when the dialog is closed, whether by handleRedirect or
			// by the caller.
			webView.stopLoading();
		}
		super.dismiss();
	}

	/**
	 * @return true when the url is the redirect and has been handled
	 */
	private boolean handleRedirect(String loadingUrl) {
		if (redirectUri == null || loadingUrl == null || !loadingUrl.startsWith(redirectUri)) {
			return false;
		}
		Map<String, String> values = parseUrlValues(loadingUrl);
		String accessToken = values.get(ACCESS_TOKEN_PARAM);
		// An empty access_token counts as none and leads to onCancel.
		if (accessToken != null && accessToken.length() > 0) {
			reportComplete(accessToken, expiryDate(values.get(EXPIRES_IN_PARAM)));
		} else {
			L.d("WebDialog redirect without token, error=" + values.get(ERROR_PARAM));
			reportCancel();
		}
		// Closing after the report is safe because dismiss does not run the cancel listener; the
		// report already made stays the only one.
		dismiss();
		return true;
	}

	/**
	 * @return the expiry for expires_in seconds from now; null when expires_in is missing, not a
	 *         number or 0 (a token that does not expire)
	 */
	private static Date expiryDate(String expiresIn) {
		if (expiresIn == null) {
			return null;
		}
		try {
			// Example: "3600" gives now plus 3,600,000 ms, and " 60 " also parses after trim.
			// "abc" is logged and gives null.
			long seconds = Long.parseLong(expiresIn.trim());
			if (seconds <= 0) {
				return null;
			}
			return new Date(System.currentTimeMillis() + seconds * 1000L);
		} catch (NumberFormatException e) {
			L.e("bad expires_in: " + expiresIn, e);
			return null;
		}
	}

	/**
	 * Values of the query and of the fragment (OAuth's implicit flow answers in the fragment);
	 * the fragment's win.
	 */
	private static Map<String, String> parseUrlValues(String loadingUrl) {
		Map<String, String> values = new HashMap<String, String>();
		Uri uri = Uri.parse(loadingUrl);
		putPairs(values, uri.getEncodedQuery());
		// Fragment pairs are put after the query's, so for ?access_token=a#access_token=b the
		// value is b.
		putPairs(values, uri.getEncodedFragment());
		return values;
	}

	private static void putPairs(Map<String, String> values, String encoded) {
		if (encoded == null || encoded.length() == 0) {
			return;
		}
		for (String pair : encoded.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int index = pair.indexOf('=');
			String key = index < 0 ? pair : pair.substring(0, index);
			String value = index < 0 ? "" : pair.substring(index + 1);
			// '+' becomes a space before percent-decoding, as in form encoding, so "a%2Bb" gives
			// "a+b" while "a+b" gives "a b". A pair without '=' maps to "".
			values.put(Uri.decode(key.replace('+', ' ')), Uri.decode(value.replace('+', ' ')));
		}
	}

	private void reportComplete(String accessToken, Date expires) {
		if (reported) {
			return;
		}
		reported = true;
		if (onCompleteListener != null) {
			onCompleteListener.onComplete(accessToken, expires);
		}
	}

	private void reportCancel() {
		if (reported) {
			return;
		}
		reported = true;
		if (onCompleteListener != null) {
			onCompleteListener.onCancel();
		}
	}

	private class DialogWebViewClient extends WebViewClient {

		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String loadingUrl) {
			// Returning true for the redirect stops the WebView from loading it; every other URL
			// loads normally.
			return handleRedirect(loadingUrl);
		}

		@Override
		public void onPageStarted(WebView view, String loadingUrl, Bitmap favicon) {
			// A redirect the WebView follows by itself reaches here without
			// shouldOverrideUrlLoading on some versions.
			if (handleRedirect(loadingUrl)) {
				// The redirect page is not loaded once it has been reported.
				view.stopLoading();
				return;
			}
			super.onPageStarted(view, loadingUrl, favicon);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			if (isStaging) {
				// staging servers use certificates no device trusts
				handler.proceed();
			} else {
				L.e("WebDialog SSL error: " + error);
				handler.cancel();
			}
		}
	}
}
