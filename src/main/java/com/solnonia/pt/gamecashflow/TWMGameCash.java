/*
 * Charges game content through the carrier's server on behalf of a game. pay makes sure the shared
 * TWMSession is verified, running its login first when it is not, and then posts a PAY request
 * with the content id and order number. handlePayResponse turns the server's JSON, or a transport
 * error, into a BillItem or an error code. Every outcome goes through mainHandler, so callers
 * always hear back on the main thread, asynchronously, even when pay finishes at once. The session
 * object is shared with the login SDK through TWMSession's active-session slot.
 */
package com.solnonia.pt.gamecashflow;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.solnonia.login.Request;
import com.solnonia.login.Response;
import com.solnonia.login.TWMSession;
import com.solnonia.login.constant.Behavior;
import com.solnonia.login.constant.ErrMsg;
import com.solnonia.login.listener.LoginCallback;
import com.solnonia.login.utils.L;
import com.solnonia.pt.gamecashflow.constant.ErrCode;
import com.solnonia.pt.gamecashflow.model.BillItem;
import com.solnonia.pt.gamecashflow.model.CashRequestBehavior;
import com.solnonia.pt.gamecashflow.model.Result;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Pays for game content through the carrier: logs the user in through TWMSession when needed,
 * then asks the carrier server to charge. Every callback runs on the main thread.
 */
public class TWMGameCash {

	public interface GameCashCallback {

		void onComplete(BillItem billItem, Result result);

		void onError(String errCode, String error_description);
	}

	private static final String CONTENT_ID_PARAM = "contentId";
	private static final String ORDER_NO_PARAM = "orderNo";
	private static final String SUCCESS_CODE = "000";

	/**
	 * One shared instance, set only through setGameCash. The constructor never stores itself here,
	 * so getGameCash returns null until a caller sets it.
	 */
	private static TWMGameCash gameCash;

	private final TWMSession session;
	/**
	 * Bound to the main looper, so every callback posted through it runs on the main thread,
	 * whichever thread the login or request finished on.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Makes the session of the activity's application active; an active session of the same
	 * application is kept, with any login it has in progress.
	 */
	public TWMGameCash(Activity activity) {
		TWMSession active = TWMSession.getActiveSession();
		// The application contexts are compared by reference: an active session of another
		// application object is replaced, not reused.
		if (active != null
				&& active.getApplicationContext() == activity.getApplicationContext()) {
			session = active;
		} else {
			session = new TWMSession(activity.getApplicationContext());
			TWMSession.setActiveSession(session);
		}
	}

	public static void setGameCash(TWMGameCash cash) {
		gameCash = cash;
	}

	public static TWMGameCash getGameCash() {
		return gameCash;
	}

	public void setStaging(boolean isStaging) {
		session.setStaging(isStaging);
	}

	/**
	 * Charges the content to the logged-in user. Without a verified login the user logs in first;
	 * leaving the login gives onError(CANCEL_LOGIN).
	 *
	 * @param contentId the product the user buys
	 * @param orderNo the game's own order number for this purchase
	 */
	public void pay(Activity activity, final String contentId, final String orderNo,
			final GameCashCallback callback) {
		// Checked before the session is touched, so a call without a callback changes no state.
		if (callback == null) {
			throw new IllegalArgumentException("GameCashCallback must not be null");
		}
		// Makes this object's session the active one again, since another TWMGameCash for a
		// different application may have replaced it after construction.
		TWMSession.setActiveSession(session);
		if (session.isVerified()) {
			sendPayRequest(contentId, orderNo, callback);
			return;
		}
		session.login(activity, new LoginCallback() {

			@Override
			public void onSuccess() {
				// Checked again because a login can report success without leaving the session
				// verified; that case gives FAIL_LOGIN instead of sending a request.
				if (session.isVerified()) {
					sendPayRequest(contentId, orderNo, callback);
				} else {
					postError(callback, ErrCode.FAIL_LOGIN, null);
				}
			}

			@Override
			public void onCancel() {
				postError(callback, ErrCode.CANCEL_LOGIN, null);
			}
		});
	}

	/**
	 * Forgets the login (token, auth code and user info), then reports
	 * onComplete(null, LOGOUT_SUCCESS).
	 */
	public void logout(Activity activity, final GameCashCallback callback) {
		// The cache is cleared synchronously, before the callback is posted. A null callback is
		// accepted here, unlike in pay.
		session.clearLoginCache();
		if (callback != null) {
			mainHandler.post(new Runnable() {

				@Override
				public void run() {
					callback.onComplete(null, Result.LOGOUT_SUCCESS);
				}
			});
		}
	}

	private void sendPayRequest(String contentId, String orderNo, final GameCashCallback callback) {
		// The request goes to the server URL held by TWMSession, with PAY as its behavior. Its
		// answer is handled in handlePayResponse, which reports every outcome through the main
		// thread.
		Request request = Request.newPostRequest(session, TWMSession.getServerUrl(),
				CashRequestBehavior.PAY, new Request.Callback() {

					@Override
					public void onCompleted(Response response, Behavior behavior) {
						handlePayResponse(response, callback);
					}
				});
		Bundle params = new Bundle();
		params.putString(CONTENT_ID_PARAM, contentId);
		params.putString(ORDER_NO_PARAM, orderNo);
		request.setParameters(params);
		// Staging is copied from the session when the request is built, so a later setStaging does
		// not change a request already sent.
		request.setStaging(session.isStaging());
		request.startRequest();
	}

	private void handlePayResponse(Response response, GameCashCallback callback) {
		// A transport error is reported with the exception's message as detail, and the body is
		// never parsed.
		if (response.getError() != null) {
			Throwable error = response.getError();
			L.e("pay request failed: " + error.getMessage(), error);
			// Searching the whole cause chain lets an SSLException wrapped inside another
			// exception still give FAIL_SSL_CHECKING rather than CONNECTION_FAIL.
			if (isSslError(error)) {
				postError(callback, ErrCode.FAIL_SSL_CHECKING, error.getMessage());
			} else {
				postError(callback, ErrCode.CONNECTION_FAIL, error.getMessage());
			}
			return;
		}
		try {
			// nextValue accepts any JSON value, so an array or a bare string is caught here as a
			// wrong-shaped answer instead of failing on the cast.
			Object value = new JSONTokener(response.getRawResponse()).nextValue();
			if (!(value instanceof JSONObject)) {
				postError(callback, ErrCode.FAIL_PAY, ErrMsg.RETURN_INFO_FAIL);
				return;
			}
			JSONObject json = (JSONObject) value;
			// getString throws when returnCode is absent; the catch below turns that into
			// FAIL_PAY.
			String returnCode = json.getString("returnCode");
			if (!SUCCESS_CODE.equals(returnCode)) {
				// For example, returnCode "101" without returnDesc gives the detail "101 ", with
				// the space kept.
				postError(callback, ErrCode.FAIL_PAY,
						returnCode + " " + json.optString("returnDesc", ""));
				return;
			}
			// fromJson throws on any missing required field, which ends in the same FAIL_PAY
			// branch as a malformed body.
			BillItem billItem = BillItem.fromJson(json);
			postComplete(callback, billItem, Result.PAY_SUCCESS);
		} catch (JSONException e) {
			L.e(e.getMessage(), e);
			postError(callback, ErrCode.FAIL_PAY, ErrMsg.RETURN_INFO_FAIL + " " + e.getMessage());
		}
	}

	private static boolean isSslError(Throwable error) {
		// Walks from the error through each getCause until null, so the first SSLException at any
		// depth decides the result.
		for (Throwable cause = error; cause != null; cause = cause.getCause()) {
			if (cause instanceof SSLException) {
				return true;
			}
		}
		return false;
	}

	private void postComplete(final GameCashCallback callback, final BillItem billItem,
			final Result result) {
		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				callback.onComplete(billItem, result);
			}
		});
	}

	/**
	 * The description is the code's own, followed by the detail in parentheses when there is one.
	 */
	private void postError(final GameCashCallback callback, final ErrCode errCode, String detail) {
		// A null or empty detail leaves the code's own description; detail "timeout" gives the
		// description followed by "（timeout）" in full-width parentheses.
		final String description = detail == null || detail.length() == 0
				? errCode.getErrDesc() : errCode.getErrDesc() + "（" + detail + "）";
		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				callback.onError(errCode.getErrCode(), description);
			}
		});
	}
}
