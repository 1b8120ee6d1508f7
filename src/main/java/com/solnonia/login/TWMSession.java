/*
 * Holds the process-wide login state: one active session, the carrier server address, and
 * in-memory copies of three records, each loaded from its own CachingOperator file when the
 * session is built. login registers a single pending AuthorizationRequest and starts
 * LoginActivity. onActivityResult takes the token step's result, clears the older auth code and
 * user info, and starts EntryPhoneActivity. runLoginSuccess or runLoginCancel later take the
 * pending request and notify its callback once. Instance fields are guarded by the instance lock
 * and statics by staticLock. The getters read the in-memory fields, so a record saved through an
 * operator is seen only after the matching reload call.
 */
package com.solnonia.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.solnonia.login.constant.IdentityType;
import com.solnonia.login.constant.RequestCode;
import com.solnonia.login.listener.LoginCallback;
import com.solnonia.login.model.AccessToken;
import com.solnonia.login.model.AuthCode;
import com.solnonia.login.model.UserInfo;
import com.solnonia.login.operator.CachingOperator;
import com.solnonia.login.utils.L;

/**
 * The login state of the app: the cached token, auth code and user info, the carrier server
 * address, and the login attempt in progress.
 * <p>
 * A login goes LoginActivity (carrier SSO or Facebook token) -> EntryPhoneActivity (phone
 * number) -> VerifySmsActivity (SMS code); it is verified when the token, the auth code and the
 * user info are all cached.
 */
public class TWMSession {

	/**
	 * Key of the token in the carrier SSO app's LoginData.
	 */
	public static final String SSO_TOKEN_KEY = "ssoToken";

	/**
	 * Facebook application id sent as client_id of the Facebook login dialog.
	 */
	public static final String LOGIN_APPID = "000000000000000";

	/**
	 * Server address used until setServerUrl is called. It is only a placeholder: the app or a
	 * test sets the real carrier server (or a stand-in) with setServerUrl.
	 */
	public static final String DEFAULT_SERVER_URL = "127.0.0.1";

	/**
	 * Names of the three SharedPreferences files; renaming one leaves records already cached under
	 * the old name unread.
	 */
	private static final String TOKEN_CACHE = "com.solnonia.login.token";
	private static final String AUTH_CODE_CACHE = "com.solnonia.login.authcode";
	private static final String USER_INFO_CACHE = "com.solnonia.login.userinfo";

	private static final Object staticLock = new Object();
	private static TWMSession activeSession;
	/**
	 * volatile, so a host set on one thread is seen by request threads without a lock. It is never
	 * null or blank, because setServerUrl rejects those.
	 */
	private static volatile String serverUrl = DEFAULT_SERVER_URL;

	private final Context applicationContext;
	private final CachingOperator tokenCachingOperator;
	private final CachingOperator authCodeCachingOperator;
	private final CachingOperator userInfoCachingOperator;

	private volatile boolean staging = false;
	private AccessToken accessToken;
	private AuthCode authCode;
	private UserInfo userInfo;
	/**
	 * At most one login is in progress, and this is null when there is none. takePendingRequest
	 * reads and clears it in one locked step, so each request's callback fires once.
	 */
	private AuthorizationRequest pendingARequest;

	public TWMSession(Context context) {
		// Falls back to the given context when it has no application context. Otherwise the
		// application context is kept, so the session does not hold on to an activity.
		this.applicationContext = context.getApplicationContext() == null
				? context : context.getApplicationContext();
		this.tokenCachingOperator = new CachingOperator(applicationContext, TOKEN_CACHE);
		this.authCodeCachingOperator = new CachingOperator(applicationContext, AUTH_CODE_CACHE);
		this.userInfoCachingOperator = new CachingOperator(applicationContext, USER_INFO_CACHE);
		// Loading here makes a session built at app start verified at once when an earlier login
		// was fully cached.
		reloadToken();
		reloadAuthCode();
		reloadUserInfo();
	}

	public static TWMSession getActiveSession() {
		synchronized (staticLock) {
			return activeSession;
		}
	}

	public static void setActiveSession(TWMSession session) {
		synchronized (staticLock) {
			activeSession = session;
		}
	}

	/**
	 * The carrier server that requests go to, as host or host:port (requests use
	 * https://&lt;serverUrl&gt;/&lt;path&gt;).
	 */
	public static void setServerUrl(String host) {
		// Blank input throws and the old host stays in place. Surrounding spaces are dropped, so "
		// host:8443 " is stored as "host:8443".
		if (host == null || host.trim().length() == 0) {
			throw new IllegalArgumentException("server url must not be empty");
		}
		serverUrl = host.trim();
	}

	public static String getServerUrl() {
		return serverUrl;
	}

	public Context getApplicationContext() {
		return applicationContext;
	}

	public boolean isStaging() {
		return staging;
	}

	public void setStaging(boolean staging) {
		this.staging = staging;
	}

	public synchronized AuthorizationRequest getPendingARequest() {
		return pendingARequest;
	}

	public CachingOperator getTokenCachingOperator() {
		return tokenCachingOperator;
	}

	public CachingOperator getAuthCodeCachingOperator() {
		return authCodeCachingOperator;
	}

	public CachingOperator getUserInfoCachingOperator() {
		return userInfoCachingOperator;
	}

	public synchronized void reloadToken() {
		accessToken = AccessToken.fromCacheBundle(tokenCachingOperator.load());
	}

	public synchronized void reloadAuthCode() {
		authCode = AuthCode.fromCacheBundle(authCodeCachingOperator.load());
	}

	public synchronized void reloadUserInfo() {
		userInfo = UserInfo.fromCacheBundle(userInfoCachingOperator.load());
	}

	public synchronized String getAccessToken() {
		return accessToken == null ? null : accessToken.getToken();
	}

	public synchronized String getAuthCode() {
		return authCode == null ? null : authCode.getAuthCode();
	}

	/**
	 * @return how the cached token was obtained; NONE when no token is cached
	 */
	public synchronized IdentityType getIdentityType() {
		return accessToken == null ? IdentityType.NONE : accessToken.getIdentityType();
	}

	public synchronized String getUserId() {
		return userInfo == null ? null : userInfo.getUserId();
	}

	public synchronized String getIdentityId() {
		return userInfo == null ? null : userInfo.getIdentityId();
	}

	/**
	 * @return true when a token that has not expired, the auth code and the user info are cached
	 */
	public synchronized boolean isVerified() {
		// Example: a token whose expiry passed a minute ago fails this check. So does a valid
		// token whose auth code was cleared by a newer token step.
		return accessToken != null && accessToken.getToken() != null && !accessToken.isExpired()
				&& authCode != null && userInfo != null;
	}

	/**
	 * Forgets the cached token, auth code and user info.
	 */
	public synchronized void clearLoginCache() {
		tokenCachingOperator.clear();
		authCodeCachingOperator.clear();
		userInfoCachingOperator.clear();
		accessToken = null;
		authCode = null;
		userInfo = null;
	}

	/**
	 * Starts a login from the activity: LoginActivity is started for result through the
	 * request's StartActivityDelegate. The callback hears onSuccess once the login is verified,
	 * or onCancel. A login already in progress is cancelled first.
	 */
	public void login(Activity activity, LoginCallback callback) {
		AuthorizationRequest request = new AuthorizationRequest(activity).setCallback(callback);
		AuthorizationRequest previous;
		// The previous request is swapped out under the lock but cancelled after the lock is
		// released, so its onCancel does not run while the session lock is held.
		synchronized (this) {
			// A Facebook token that has run out is renewed through Facebook straight away.
			if (accessToken != null && accessToken.isExpired()
					&& accessToken.getIdentityType() == IdentityType.FB) {
				request.setVerifyType(IdentityType.FB);
			}
			previous = pendingARequest;
			pendingARequest = request;
		}
		if (previous != null) {
			L.d("a new login replaces the pending one");
			notifyCancel(previous);
		}
		StartActivityDelegate delegate = request.getStartActivityDelegate();
		Intent intent = new Intent(delegate.getActivityContext(), LoginActivity.class);
		// Only LOGIN's code is used here. onActivityResult goes on only for SSO_LOGIN or FB_LOGIN,
		// the codes of the token step.
		delegate.startActivityForResult(intent, RequestCode.LOGIN.getRequestCode());
	}

	/**
	 * Called by LoginActivity once the SSO or Facebook token is cached. A new token makes the
	 * auth code and user info of an earlier login void, so they are cleared, and the login goes
	 * on to phone verification (EntryPhoneActivity). Without a token the login is cancelled.
	 */
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		AuthorizationRequest request;
		IdentityType identityType;
		// Only the pending request and the identity type are read under the lock. The rest runs
		// unlocked, so callbacks and startActivityForResult never run while the lock is held.
		synchronized (this) {
			request = pendingARequest;
			if (request == null) {
				L.d("onActivityResult without a pending login");
				return;
			}
			identityType = getIdentityType();
		}
		boolean isTokenLogin = requestCode == RequestCode.SSO_LOGIN.getRequestCode()
				|| requestCode == RequestCode.FB_LOGIN.getRequestCode();
		// Any other request code, a result other than RESULT_OK, or no cached token ends the login
		// with onCancel. RESULT_CANCELED from the SSO step is one such case.
		if (!isTokenLogin || resultCode != Activity.RESULT_OK || getAccessToken() == null) {
			L.d("login not finished, requestCode=" + requestCode + ", resultCode=" + resultCode);
			runLoginCancel();
			return;
		}

		synchronized (this) {
			// Disk and memory are cleared together, so isVerified stays false until the SMS step
			// caches new records and they are reloaded.
			authCodeCachingOperator.clear();
			userInfoCachingOperator.clear();
			authCode = null;
			userInfo = null;
		}
		request.setVerifyType(identityType);

		StartActivityDelegate delegate = request.getStartActivityDelegate();
		Intent intent = new Intent(delegate.getActivityContext(), EntryPhoneActivity.class);
		// EntryPhoneActivity receives a label for the identity type under the "userName" key, not
		// the user's actual name.
		intent.putExtra("userName", greetingName(identityType));
		delegate.startActivityForResult(intent, RequestCode.ENTRY_PHONE.getRequestCode());
	}

	/**
	 * NONE and any other value get the generic label.
	 */
	private static String greetingName(IdentityType identityType) {
		switch (identityType) {
		case TWM:
			return "台灣大哥大用戶";
		case FB:
			return "Facebook 用戶";
		default:
			return "用戶";
		}
	}

	/**
	 * Reports success to the pending login and ends it. Does nothing when no login is pending.
	 */
	public void runLoginSuccess() {
		// The request is taken before the callback runs, so a second call finds nothing; success
		// and cancel can never both reach one callback.
		AuthorizationRequest request = takePendingRequest();
		if (request != null && request.getCallback() != null) {
			request.getCallback().onSuccess();
		}
	}

	/**
	 * Reports cancel to the pending login and ends it. Does nothing when no login is pending, so
	 * it is safe after runLoginSuccess.
	 */
	public void runLoginCancel() {
		AuthorizationRequest request = takePendingRequest();
		if (request != null) {
			notifyCancel(request);
		}
	}

	private synchronized AuthorizationRequest takePendingRequest() {
		AuthorizationRequest request = pendingARequest;
		pendingARequest = null;
		return request;
	}

	/**
	 * Static and lock-free: it only calls the callback, and every caller invokes it with the lock
	 * already released.
	 */
	private static void notifyCancel(AuthorizationRequest request) {
		if (request.getCallback() != null) {
			request.getCallback().onCancel();
		}
	}
}
