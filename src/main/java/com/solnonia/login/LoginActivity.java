/*
 * Shows a login screen that fulfils the pending request held by the active TWMSession, either by
 * SSO through TWMAuth or through a Facebook OAuth web dialog. Both paths end in setToken, which
 * saves the new AccessToken through the session's caching operator, reloads it and passes the
 * result to the session; the activity then sets sameRequest and finishes with RESULT_OK. If the
 * activity is destroyed before that flag is set, onDestroy reports a cancellation to the session
 * instead. With no pending request the activity closes at once, and a pending request of type FB
 * opens the web dialog without waiting for a click.
 */
package com.solnonia.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solnonia.android.ssoutil.LoginData;
import com.solnonia.android.ssoutil.TWMAuth;
import com.solnonia.android.ssoutil.TWMAuthListener;
import com.solnonia.login.WebDialog.OnCompleteListener;
import com.solnonia.login.constant.IdentityType;
import com.solnonia.login.constant.RequestCode;
import com.solnonia.login.constant.Translator;
import com.solnonia.login.model.AccessToken;
import com.solnonia.login.operator.CachingOperator;
import com.solnonia.login.utils.L;
import com.solnonia.login.utils.LoginUtils;

import java.util.Date;

public class LoginActivity extends Activity {
	
	/**
	 * Replaced by a new WebDialog each time the task posted by openWebDialog runs, and kept here
	 * while it is shown.
	 */
	private WebDialog loginDialog;
	/**
	 * Built on the first SSO click and reused after that, so staging mode is set at most once per
	 * activity.
	 */
	private TWMAuth twmsso;
	private Button twmLoginButton;
	private Button faceLoginButton;
	/**
	 * Created in onCreate, before initView or openWebDialog can post to it, so the dialog and SSO
	 * error alerts run through the main thread's queue.
	 */
	private Handler mHandler;
	/**
	 * Becomes true only after a token has been saved and handed to the session; onDestroy reads it
	 * to tell a finished login from an abandoned one.
	 */
	private boolean sameRequest=false;
	
	/**
	 * Ids read by RelativeLayout rules in initView; a rule that names an id only works if some
	 * view was given that same id, so both sides must change together.
	 */
	private int toolBarId=1;
	private int contentLayoutId=4;
	private int loginViewId=5;
	private int twmLoginButtonId=6;
	private int faceLoginButtonId=7;
	private int orloginViewId=8;
	
	/**
	 * Creates the TWMAuth on first use and switches it to staging when the session is in staging,
	 * then asks it for login data with a new MyListener to receive the outcome.
	 */
	OnClickListener onClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (twmsso == null) {
				twmsso = new TWMAuth(0);
				if (TWMSession.getActiveSession().isStaging()) {
					twmsso.setStagingMode(LoginActivity.this, "Staging");
                }
			}
			twmsso.getLoginData(LoginActivity.this, new MyListener(), "1");
		}
		
	};
	
	OnClickListener onFacebookClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			openWebDialog();
		}
		
	};
	
	/**
	 * On completion the token and expiry become an FB AccessToken saved through setToken under the
	 * FB_LOGIN request code; a cancel only logs, so the screen stays open for another choice.
	 */
	OnCompleteListener webDialogListener = new OnCompleteListener() {
		
		@Override
		public void onComplete(String access_token, Date expirs) {
			AccessToken token = new AccessToken(access_token, expirs,
					IdentityType.FB, null);
			setToken(token, RequestCode.FB_LOGIN.getRequestCode(), Activity.RESULT_OK, null);
			// Set before finish so that onDestroy does not also report a cancellation for this
			// successful login.
			sameRequest = true;
			setResult(Activity.RESULT_OK);
			finish();
		}
		
		@Override
		public void onCancel() {
			L.e("onCancel");
			
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler();
		// With no pending request there is nothing to fulfil; finishing here still reaches
		// onDestroy with sameRequest false, so the session gets runLoginCancel.
		if (TWMSession.getActiveSession().getPendingARequest() == null) {
			finish();
		} else {
			initView();
			// The screen is built first, so the buttons are still there behind the web dialog if
			// it is cancelled.
			if (TWMSession.getActiveSession().getPendingARequest()
					.getVerifyType() == IdentityType.FB) {
				L.d("verifyCode - "
						+ TWMSession.getActiveSession().getPendingARequest()
								.getVerifyType().name());
				openWebDialog();
			}
		}
	}
	
	/**
	 * Builds the screen in code: a scroll view holding a relative layout with a tool bar and,
	 * below it, a panel that stacks a label, the SSO button, a centred separator label flanked by
	 * two dash labels, and the Facebook button. requestWindowFeature comes first because window
	 * features must be requested before any content is set, and setContentView runs last, once the
	 * tree is complete.
	 */
	private void initView(){
		// hide title bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ScrollView scrollView = Translator
				.createScrollView(LoginActivity.this);
		
		// set main layout
		RelativeLayout mainLayout = new RelativeLayout(LoginActivity.this);
		LayoutParams mainLayoutParam = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		mainLayout.setLayoutParams(mainLayoutParam);
		scrollView.addView(mainLayout);
		
		// tool bar
		mainLayout.addView(Translator.createToolBarView(LoginActivity.this,"會員登入",toolBarId));
		
		// content layout
		LayoutParams contentRelParam = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT); 
		// Works only if createToolBarView gave the tool bar the id toolBarId.
		contentRelParam.addRule(RelativeLayout.BELOW,toolBarId);
		RelativeLayout contentLayout = new RelativeLayout(LoginActivity.this);
		contentLayout.setId(contentLayoutId);
		contentRelParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		contentRelParam.setMargins(Translator.dptopx(20f),Translator.dptopx(40f), Translator.dptopx(20f), 0);
		contentLayout.setLayoutParams(contentRelParam);
		contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		contentLayout.setPadding(Translator.dptopx(20.0f),Translator.dptopx(20.0f), Translator.dptopx(20.0f),Translator.dptopx(20.0f));
		contentLayout.setBackgroundDrawable(Translator.getButtonDraw(true, Color.parseColor("#F4F4F4"), Color.parseColor("#F4F4F4")));
		mainLayout.addView(contentLayout);
		
		// view1 - 以台灣大哥大門號登入，享電信帳單折抵！
		TextView textView1 = new TextView(LoginActivity.this);
		textView1.setId(loginViewId);
		textView1.setTextColor(Color.parseColor("#363636"));
		textView1.setText("以台灣大哥大門號登入，享電信帳單折抵！");
		contentLayout.addView(textView1);
		
		// login button
		LayoutParams twmLoginButonRelParam = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT); 
		// Each later view is chained to the one above by id: button below the first label,
		// separator below the button, Facebook button below the separator.
		twmLoginButonRelParam.addRule(RelativeLayout.BELOW,loginViewId);
		twmLoginButonRelParam.setMargins(0, Translator.dptopx(20f), 0, 0);
		twmLoginButton = Translator.createButton(LoginActivity.this, "登入", twmLoginButonRelParam, twmLoginButtonId);
		twmLoginButton.setOnClickListener(onClickListener);
		contentLayout.addView(twmLoginButton);
		
		// view2 - 或您也可以用以下的身份登入！
		LayoutParams orloginViewRelParam = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT); 
		orloginViewRelParam.addRule(RelativeLayout.BELOW,twmLoginButtonId);
		orloginViewRelParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		orloginViewRelParam.setMargins(0, Translator.dptopx(20f), 0, 0);
		TextView orloginView = new TextView(LoginActivity.this);
		orloginView.setLayoutParams(orloginViewRelParam);
		orloginView.setId(orloginViewId);
		orloginView.setTextColor(Color.parseColor("#1a6cdc"));
		orloginView.setText("或您也可以用以下的身份登入！");
		contentLayout.addView(orloginView);
		
		// view3 -right
		LayoutParams orloginRightRelParam = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT); 
		// The two dash labels sit right and left of the separator label, share its top edge, and
		// keep a gap of 5f passed through Translator.dptopx.
		orloginRightRelParam.addRule(RelativeLayout.RIGHT_OF,orloginViewId);
		orloginRightRelParam.addRule(RelativeLayout.ALIGN_TOP,orloginViewId);
		orloginRightRelParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		orloginRightRelParam.setMargins(Translator.dptopx(5f), 0, 0, 0);
		TextView orloginRightView = new TextView(LoginActivity.this);
		orloginRightView.setLayoutParams(orloginRightRelParam);
		orloginRightView.setTextColor(Color.parseColor("#363636"));
		orloginRightView.setText("-");
		contentLayout.addView(orloginRightView);
		
		// view4 - left
		LayoutParams orloginLeftRelParam = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT); 
		orloginLeftRelParam.addRule(RelativeLayout.LEFT_OF,orloginViewId);
		orloginLeftRelParam.addRule(RelativeLayout.ALIGN_TOP,orloginViewId);
		orloginLeftRelParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		orloginLeftRelParam.setMargins(0, 0, Translator.dptopx(5f), 0);
		TextView orloginLeftView = new TextView(LoginActivity.this);
		orloginLeftView.setLayoutParams(orloginLeftRelParam);
		orloginLeftView.setTextColor(Color.parseColor("#363636"));
		orloginLeftView.setText("-");
		contentLayout.addView(orloginLeftView);
		
		// fb login button
		LayoutParams faceLoginButonRelParam = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT); 
		faceLoginButonRelParam.addRule(RelativeLayout.BELOW,orloginViewId);
		faceLoginButonRelParam.setMargins(0, Translator.dptopx(20f), 0, 0);
		faceLoginButton = Translator.createButton(LoginActivity.this, "Facebook 登入", faceLoginButonRelParam, faceLoginButtonId);
		faceLoginButton.setOnClickListener(onFacebookClickListener);
		contentLayout.addView(faceLoginButton);
		
		setContentView(scrollView);
    }

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Covers every exit without a saved token: no pending request, a cancelled dialog, a
		// failed SSO, or the user leaving the screen.
		if (!sameRequest) {
			TWMSession.getActiveSession().runLoginCancel();
		}
	}

	/**
	 * Only retCode "0" counts as success: the token is read from the extra info under the
	 * session's SSO_TOKEN_KEY and saved as a TWM AccessToken with no expiry under SSO_LOGIN. Any
	 * other retCode is ignored here and the screen stays up.
	 */
	class MyListener implements TWMAuthListener {

		@Override
		public void onComplete(LoginData logindata) {
			if ("0".equals(logindata.getRetCode())) {
				String token = logindata
						.getExtraInfo(TWMSession.getActiveSession().SSO_TOKEN_KEY);												
				AccessToken accessToken = new AccessToken(token, null,IdentityType.TWM, null);
				setToken(accessToken, RequestCode.SSO_LOGIN.getRequestCode(), Activity.RESULT_OK, null);
				sameRequest = true;
				setResult(Activity.RESULT_OK);
                finish();
			}
		}

		@Override
		public void onError(int error_type, String error_description,
				Throwable e) {
			L.d("onError, error_type=" + error_type + ", description=["
					+ error_description + "]");
			// Posted through mHandler, which belongs to the main thread because it was created in
			// onCreate. Error type 1 shows the Throwable's message, and any other type shows the
			// description passed in.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					if (error_type == 1) {
						L.d(e.getMessage(), e);
						LoginUtils.showAlert(LoginActivity.this, "SSO 登入失敗",
								e.getMessage());
					} else {
						LoginUtils.showAlert(LoginActivity.this, "SSO 登入失敗",
								error_description);
					}
				}
			});
		}

		@Override
		public void onLogout(int arg0) {
		}

	}

	/**
	 * The order matters: the token goes to the cache first, the session reloads it from there, and
	 * only then does the session's onActivityResult run, so it sees the new token. Both callers
	 * pass null data.
	 */
	private void setToken(AccessToken accessToken, int requestCode,
			int resultCode, Intent data) {
		TWMSession twmSession = TWMSession.getActiveSession();
		CachingOperator operator = twmSession.getTokenCachingOperator();
		operator.save(accessToken.toCacheBundle());
		twmSession.reloadToken();
		twmSession.onActivityResult(this, requestCode, resultCode, data);
	}

	/**
	 * The OAuth request uses the session's LOGIN_APPID as client_id, a redirect to facebooklogined
	 * under the session's server URL, response type token and scope email. The dialog is built and
	 * shown inside a task posted to mHandler rather than inline.
	 */
	private void openWebDialog() {
		Runnable closure = new Runnable() {
			@Override
			public void run() {
				Bundle params = new Bundle();
				params.putString("client_id",TWMSession.getActiveSession().LOGIN_APPID);
				params.putString("redirect_uri",
						"https://"+TWMSession.getActiveSession().getServerUrl()+"/facebooklogined");
				params.putString("response_type", "token");
				params.putString("scope", "email");
				loginDialog = new WebDialog(LoginActivity.this,
						"www.facebook.com", "dialog/oauth", params,
						TWMSession.getActiveSession().isStaging(),
						android.R.style.Theme_Translucent_NoTitleBar,
						webDialogListener);
				loginDialog.show();
			}
		};
		runWithHandler(mHandler, closure);
	}

	/**
	 * A null handler drops the task without running it.
	 */
	private static void runWithHandler(Handler handler, Runnable runnable) {
		if (handler != null) {
			handler.post(runnable);
		}
	}
}
