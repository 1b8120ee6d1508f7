/*
 * Builds, in code, a screen that takes a four-digit SMS verification code and posts it with the
 * phone number from the starting intent to the active session's server. The code is either typed
 * in or filled in from an incoming SMS. onCreate closes the screen at once unless the active
 * session has a pending request; otherwise it builds the views, registers the SMS listener
 * (removed in onDestroy) and reads the phone number. A click disables the button, shows a progress
 * dialog and starts a VERIFY_SMS post request. The callback moves the answer onto the main-thread
 * handler, which on return code "000" caches the auth code and user info, reloads them into the
 * session and finishes with RESULT_OK; any other outcome shows an alert.
 */
package com.solnonia.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.solnonia.login.Request.Callback;
import com.solnonia.login.constant.Behavior;
import com.solnonia.login.constant.RequestBehavior;
import com.solnonia.login.constant.Translator;
import com.solnonia.login.model.AuthCode;
import com.solnonia.login.model.UserInfo;
import com.solnonia.login.operator.CachingOperator;
import com.solnonia.login.receiver.SMSReceiver;
import com.solnonia.login.utils.L;
import com.solnonia.login.utils.LoginUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class VerifySmsActivity extends Activity {

	/**
	 * Created in onCreate and set to null in onDestroy; both the request callback and the SMS
	 * listener post their view work through it.
	 */
	private Handler mHandler;
	/**
	 * Sent as the "phoneNumber" parameter together with the entered code.
	 */
	private String phoneNumber;
	/**
	 * Non-null only while a verification request is outstanding; the SMS listener reads it to
	 * avoid submitting a second time, and the callback clears it.
	 */
	private ProgressDialog progress;
	
	private EditText confirmNumber;
	private Button confirmSMSButton;

	/**
	 * Fixed view ids that serve as anchors for the RelativeLayout BELOW rules in initView, so each
	 * must differ from the other ids used among the same siblings.
	 */
	private int smsTextId = 1;
	private int confirmNumberId = 2;
	private int confirmSMSButtonId = 3;
	private int toolBarId = 4;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		mHandler = new Handler();
		
		TWMSession activeSession = TWMSession.getActiveSession();
		// With no pending request there is nothing to verify, so the activity finishes without
		// building views or registering the SMS listener.
		if(activeSession.getPendingARequest() == null)
		{
			finish();
		}
		else
		{
			initView();
			addSmsReceiver();
			Intent intent = this.getIntent();
			// getExtras() is used without a null check, so the starting intent must carry extras.
			phoneNumber = intent.getExtras().getString("phoneNumber");
		}
	}
	
	private void initView()
	{
		// requestWindowFeature must run before setContentView, which is why setContentView is the
		// last step of initView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		RelativeLayout root = new RelativeLayout(this);
		root.setBackgroundColor(Color.parseColor("#FFFFFF"));
		root.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		View toolBar = Translator.createToolBarView(this, "簡訊驗證碼",toolBarId);
		root.addView(toolBar);
		
		RelativeLayout.LayoutParams projectLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		RelativeLayout project = new RelativeLayout(this);
		projectLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		projectLayoutParams.addRule(RelativeLayout.BELOW,toolBarId);
		projectLayoutParams.setMargins(Translator.dptopx(20), Translator.dptopx(40), Translator.dptopx(20), 0);
		project.setLayoutParams(projectLayoutParams);
		project.setGravity(Gravity.CENTER_HORIZONTAL);
		project.setPadding(Translator.dptopx(20), Translator.dptopx(20), Translator.dptopx(20), Translator.dptopx(20));
		project.setBackgroundDrawable(Translator.getButtonDraw(true,
				Color.parseColor("#F4F4F4"),Color.parseColor("#F4F4F4")));
		root.addView(project);

		RelativeLayout.LayoutParams helpMessageTextViewLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		helpMessageTextViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		TextView helpMessageTextView = new TextView(this);
		helpMessageTextView.setLayoutParams(helpMessageTextViewLayoutParams);
		helpMessageTextView.setId(smsTextId);
		helpMessageTextView.setTextColor(Color.parseColor("#666666"));
		helpMessageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		helpMessageTextView.setText("系統將自動輸入簡訊驗證碼");
		project.addView(helpMessageTextView);

		RelativeLayout.LayoutParams phoneNumberLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,Translator.sptopx(36));
		phoneNumberLayoutParams.setMargins(0,Translator.dptopx(20), 0, 0);
		phoneNumberLayoutParams.addRule(RelativeLayout.BELOW,smsTextId);

		confirmNumber = new EditText(this);
		confirmNumber.setId(confirmNumberId);
		confirmNumber.setBackgroundDrawable(Translator.getEditTextDraw(true,Color.parseColor("#FFFFFF"),Color.parseColor("#FFFFFF")));
		confirmNumber.setLayoutParams(phoneNumberLayoutParams);
		confirmNumber.setTextColor(Color.parseColor("#363636"));
		confirmNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		confirmNumber.setPadding(Translator.dptopx(5),0,0,0);
		confirmNumber.setIncludeFontPadding(false);
		confirmNumber.setInputType(InputType.TYPE_CLASS_PHONE);
		// The length filter caps the field at four characters, so pasted longer text is cut to
		// four.
		confirmNumber.setFilters(new InputFilter[] {new InputFilter.LengthFilter(4)});
		// Replaces the phone input type set above with a numeric keyboard type, without changing
		// how the text is shown.
		confirmNumber.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		confirmNumber.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count)
			{
				// confirmSMSButton is only created further down in initView; this watcher runs on
				// later text changes, when it exists. Deleting one digit from "1234" leaves three
				// characters and disables the button again.
				if(confirmNumber.getText().length() == 4)
				{
					confirmSMSButton.setEnabled(true);
					confirmSMSButton.setTextColor(Color.parseColor("#363636"));
				}
				else
				{
					confirmSMSButton.setTextColor(Color.parseColor("#A7A7A7"));
					confirmSMSButton.setEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s) 
			{
			}
		});
		project.addView(confirmNumber);
		RelativeLayout.LayoutParams loginButtonLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		loginButtonLayoutParams.addRule(RelativeLayout.BELOW,confirmNumberId);
		loginButtonLayoutParams.setMargins(0, Translator.dptopx(20), 0, 0);

		confirmSMSButton = Translator.createButton(this,"送出", loginButtonLayoutParams,confirmSMSButtonId);
		// Starts disabled until the field holds four characters.
		confirmSMSButton.setTextColor(Color.parseColor("#A7A7A7"));
		confirmSMSButton.setEnabled(false);
		confirmSMSButton.setOnClickListener(onClickListener);
		project.addView(confirmSMSButton);

		RelativeLayout.LayoutParams remindTextLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		remindTextLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		remindTextLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		remindTextLayoutParams.setMargins(Translator.dptopx(60), 0, Translator.dptopx(60), Translator.dptopx(20));

		TextView remindTextView = new TextView(this);
		remindTextView.setLayoutParams(remindTextLayoutParams);
		remindTextView.setTextColor(Color.parseColor("#666666"));
		remindTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		remindTextView.setText("若於30秒內未收到簡訊驗證碼，請返回上一頁重新發送驗證碼");
		root.addView(remindTextView);

		setContentView(root);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		removeSmsReceiver();
		
		// With the handler gone, a request answer arriving after destruction is dropped by the
		// callback's null check.
		mHandler = null;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	OnClickListener onClickListener = new OnClickListener()
	{
		
		@Override
		public void onClick(View v)
		{
			// Disabling first stops repeat taps from starting a second request while this one
			// runs.
			confirmSMSButton.setTextColor(Color.parseColor("#A7A7A7"));
			confirmSMSButton.setEnabled(false);
			
			// Assigning progress also tells the SMS listener that a request is pending.
			progress = ProgressDialog.show(VerifySmsActivity.this, "", "Wait", true);
			
			String code = confirmNumber.getText().toString();
			
			TWMSession activeSession = TWMSession.getActiveSession();
			Request request = Request.newPostRequest(activeSession, activeSession.getServerUrl(), RequestBehavior.VERIFY_SMS, requestCallBack);
			
			Bundle params = new Bundle();
			params.putString("code", code);
			params.putString("phoneNumber", phoneNumber);
			request.setParameters(params);
			request.startRequest();
		}
	};
	
	Callback requestCallBack = new Callback(){
		
		@Override
		public void onCompleted(final Response response, final Behavior behavior)
		{
			// The response may arrive off the main thread, and everything below touches views, so
			// it runs on the handler created in onCreate; an answer after onDestroy is dropped.
			Handler handler = mHandler;
			if (handler == null)
			{
				return;
			}
			handler.post(new Runnable()
			{
				
				@Override
				public void run()
				{
					try
					{
						// Cleared before anything else, so a later SMS can submit again.
						if(progress != null)
						{
							progress.dismiss();
							progress = null;
						}
						// Re-enabled before the outcome is checked, so every error path leaves the
						// user able to retry; on success the activity finishes anyway.
						confirmSMSButton.setEnabled(true);
						confirmSMSButton.setTextColor(Color.parseColor("#363636"));
						
						if(response.getError() != null)
						{
							LoginUtils.showAlert(VerifySmsActivity.this, "Connect Error", response.getError().getMessage());
						}
						else
						{
							RequestBehavior requestBehavior = (RequestBehavior)behavior;

							JSONTokener jsonParser = new JSONTokener(response.getRawResponse());
							Object nextValue = jsonParser.nextValue();

							// A body that is an array or a bare value skips the switch and reaches
							// the generic alert after it.
							if (nextValue instanceof JSONObject)
							{
								JSONObject dataJsonObj = new JSONObject(nextValue.toString());
								// getString throws JSONException if a key is missing; it is caught
								// below and shown as a format alert.
								String returncode = dataJsonObj.getString("returnCode");
								
								// Any returnCode other than "000" shows the server's returnDesc
								// and stops here.
								if("000".equals(returncode) == false)
								{
									LoginUtils.showAlert(VerifySmsActivity.this, "認證錯誤", dataJsonObj.getString("returnDesc"));
									return;
								}

								// Only VERIFY_SMS is handled; any other behavior leaves the switch
								// and reaches the generic alert.
								switch (requestBehavior)
								{
								
								case VERIFY_SMS:
									
										UserInfo userInfo = new UserInfo(
												dataJsonObj.getString("userId"),
												dataJsonObj.getString("userName"),
												dataJsonObj.getString("identityId")
										);
										AuthCode authCode = new AuthCode(
												dataJsonObj.getString("authCode")
										);
										
										TWMSession activeSession = TWMSession.getActiveSession();
										CachingOperator authCodeOperator = activeSession.getAuthCodeCachingOperator();
										CachingOperator userInfoOperator = activeSession.getUserInfoCachingOperator();
										// Both values are written through the session's caching
										// operators before the session is told to reload them, and
										// only then is RESULT_OK returned to the caller.
										authCodeOperator.save(authCode.toCacheBundle());
										userInfoOperator.save(userInfo.toCacheBundle());
										
										activeSession.reloadAuthCode();
										activeSession.reloadUserInfo();
										
										VerifySmsActivity.this.setResult(Activity.RESULT_OK);
										VerifySmsActivity.this.finish();
										return;
								default:
									break;
								}
							}
							// Reached when the body is not a JSON object or the behavior is not
							// VERIFY_SMS.
							LoginUtils.showAlert(VerifySmsActivity.this, "認證錯誤", "請確認驗證碼");
						}
					}
					catch (JSONException e)
					{
						L.e(e.getMessage(), e);
						LoginUtils.showAlert(VerifySmsActivity.this, "格式錯誤", e.getMessage());
					}
					catch (Exception e)
					{
						// Any other failure, such as the cast above, is logged and shown; the
						// button has already been re-enabled either way.
						L.e(e.getMessage(), e);
						LoginUtils.showAlert(VerifySmsActivity.this, "Exception", e.getMessage());
					}
				}
			});
		}
	};

	private void addSmsReceiver()
	{
		try
		{
			L.d("addSmsReceiver");
        	// A failure to register is logged and swallowed, leaving manual entry as the only way
        	// in.
        	SMSReceiver.addListener(getApplicationContext(),getMessageResponseListener);
		}
		catch (Exception e)
		{
			L.e(e.getMessage(),e);
		}
	}
	
	private void removeSmsReceiver()
	{
		try
		{
			L.d("removeSmsReceiver");
        	// Uses the same application context and listener instance as the registration, so the
        	// matching listener is removed.
        	SMSReceiver.removeListener(getApplicationContext(),getMessageResponseListener);
		}
		catch (Exception e)
		{
			L.e(e.getMessage(),e);
		}
	}

	/**
	 * Filters messages by sender, then on the main handler takes the four characters after the
	 * first ": " as the code.
	 */
	private SMSReceiver.GetMessageResponseListener getMessageResponseListener = new SMSReceiver.GetMessageResponseListener()
	{

		@Override
		public void onReceiverMessage(final String msisdn, final String message)
		{
			L.d("incomming msisdn:"+msisdn);

			// A null sender, or one whose number does not contain this fixed string, is ignored.
			if(msisdn == null || msisdn.indexOf("0900123456") < 0)
			{
				return;
			}

			mHandler.post(new Runnable()
			{

				@Override
				public void run()
				{
					if (message == null || message.length() < 4)
					{
						return;
					}

					// the 4-digit code follows the first ": " in the message
					int index = message.indexOf(": ");
					// index <= 0 rejects a missing separator and one at the very start; the length
					// check makes sure four characters follow it. For "Code: 1234", index is 4,
					// the length 10 meets 4 + 6, and substring(6, 10) gives "1234".
					if (index <= 0 || message.length() < index + 6)
					{
						return;
					}
					String result = message.substring(index + 2, index + 6);
					// setText fires onTextChanged, which enables the button once there are four
					// characters, and performClick then submits the code without user input, unless
					// a code sent before is still pending (performClick ignores the disabled state).
					confirmNumber.setText(result);
					if (progress == null)
					{
						confirmSMSButton.performClick();
					}
					// Whether or not a click was made, the button is left disabled and greyed; the
					// request callback re-enables it.
					confirmSMSButton.requestFocus();
					confirmSMSButton.setPressed(true);
					confirmSMSButton.setEnabled(false);
					confirmSMSButton.setTextColor(Color.parseColor("#A7A7A7"));
				}
			});
		}
	};
}
