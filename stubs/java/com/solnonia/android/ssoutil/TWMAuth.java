// Stand-in for the carrier SSO app's client library (com.solnonia.android.ssoutil): instead of
// asking the carrier's SSO app, getLoginData answers a login at once with retCode "0" and a new
// random token under "ssoToken" (the key TWMSession.SSO_TOKEN_KEY names); not the vendor's code.
package com.solnonia.android.ssoutil;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class TWMAuth {

	public static final int ERROR_TYPE_GENERAL = 0;
	public static final int ERROR_TYPE_EXCEPTION = 1;

	/**
	 * Key of the token in LoginData; the same string as TWMSession.SSO_TOKEN_KEY.
	 */
	public static final String TOKEN_KEY = "ssoToken";
	public static final String SERVICE_ID_KEY = "serviceId";
	public static final String MODE_KEY = "mode";

	private final int flags;
	private String stagingMode;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * @param flags options of the real library; the stand-in keeps them but has none to apply
	 */
	public TWMAuth(int flags) {
		this.flags = flags;
	}

	public void setStagingMode(Context context, String mode) {
		this.stagingMode = mode;
	}

	/**
	 * Answers on the main thread, later, as the SSO app would: onComplete with a new token, or
	 * onError when the activity is already finishing.
	 */
	public void getLoginData(final Activity activity, final TWMAuthListener listener,
			final String serviceId) {
		if (listener == null) {
			throw new IllegalArgumentException("TWMAuthListener must not be null");
		}
		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				if (activity == null || activity.isFinishing()) {
					listener.onError(ERROR_TYPE_GENERAL, "no activity to log in from", null);
					return;
				}
				Map<String, String> extraInfo = new HashMap<String, String>();
				extraInfo.put(TOKEN_KEY, UUID.randomUUID().toString());
				extraInfo.put(SERVICE_ID_KEY, serviceId);
				extraInfo.put(MODE_KEY, stagingMode == null ? "Production" : stagingMode);
				listener.onComplete(new LoginData("0", extraInfo));
			}
		});
	}
}
