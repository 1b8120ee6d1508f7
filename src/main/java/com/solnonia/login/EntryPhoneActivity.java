/*
 * Builds a phone-number entry screen in code and sends the number to the login server to start SMS
 * verification. The screen runs only while TWMSession's active session holds a pending request;
 * otherwise it finishes at once. Sending posts an ENTRY_PHONE request whose callback moves to the
 * main thread through mHandler, and a "000" return code opens VerifySmsActivity for a result. A
 * RESULT_OK from there finishes this screen with RESULT_OK and reports success to the session; any
 * other result clears the number for another try.
 */
package com.solnonia.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solnonia.login.constant.Behavior;
import com.solnonia.login.constant.ErrMsg;
import com.solnonia.login.constant.RequestBehavior;
import com.solnonia.login.constant.RequestCode;
import com.solnonia.login.constant.Translator;
import com.solnonia.login.utils.L;
import com.solnonia.login.utils.LoginUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class EntryPhoneActivity extends Activity {

	private EditText phoneText;
	private CheckBox agreeBox;
	private TextView linkText;
	private Button sendSMSButton;
	private Handler mHandler;
	private WebDialog agreeDialog;
	private ProgressDialog progress;

	/**
	 * Fixed view ids used only to anchor RelativeLayout rules among these views; each must stay
	 * distinct for the rules to resolve.
	 */
	private int nameTextId = 1;
	private int entryTextId = 2;
	private int phoneEditId = 3;
	private int contentLayoutId = 4;
	private int agreeTextId = 5;
	private int agreeBoxId = 6;
	private int sendSMSId = 7;
	private int toolBarId =8;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler();

		// Without a pending request no views are built and the activity just finishes.
		if(TWMSession.getActiveSession().getPendingARequest() == null){
			this.finish();
		}else {
			this.initView();
		}
	}

	private void initView() {
		// Must run before setContentView, which comes at the end of initView; requesting a window
		// feature after content is set throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent intent = this.getIntent();
		String userName = intent.getStringExtra("userName");
		ScrollView scrollView = Translator.createScrollView(this);
		RelativeLayout relativeLayout = new RelativeLayout(this);
		relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		scrollView.addView(relativeLayout);

		relativeLayout.addView(Translator.createToolBarView(this, "輸入門號",toolBarId));

		RelativeLayout.LayoutParams nameTextParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		nameTextParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		nameTextParams.addRule(RelativeLayout.BELOW,toolBarId);
		nameTextParams.setMargins(Translator.dptopx(20), Translator.dptopx(40), Translator.dptopx(20), 0);

		TextView nameText = new TextView(this);
		nameText.setLayoutParams(nameTextParams);
		nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		nameText.setId(nameTextId);
		nameText.setTextColor(Color.parseColor("#666666"));
		// BufferType.SPANNABLE makes getText return a Spannable, which allows the cast below.
		nameText.setText(userName+"您好，\n請輸入您的門號，系統將發送簡訊驗證碼，驗證成功將立即獲得紅利。",
				TextView.BufferType.SPANNABLE);

		Spannable s = (Spannable)nameText.getText();
		int start = 0;
		// The span covers exactly the user name at the start of the greeting, e.g. a
		// four-character name colours indices 0 to 3.
		int end = userName.length();
		s.setSpan(new ForegroundColorSpan(Color.parseColor("#1a6cdc")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		relativeLayout.addView(nameText);

		RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		contentLayoutParams.addRule(RelativeLayout.BELOW, nameTextId);

		RelativeLayout contentLayout = new RelativeLayout(this);
		contentLayout.setId(contentLayoutId);
		contentLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		contentLayoutParams.setMargins(Translator.dptopx(20),Translator.dptopx(40), Translator.dptopx(20), 0);
		contentLayout.setLayoutParams(contentLayoutParams);
		contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		contentLayout.setPadding(Translator.dptopx(20), Translator.dptopx(20),
				Translator.dptopx(20), Translator.dptopx(20));
		// Makes the container able to hold focus in touch mode.
		contentLayout.setFocusable(true);
		contentLayout.setFocusableInTouchMode(true);
		contentLayout.setBackgroundDrawable(Translator.getButtonDraw(true, Color.parseColor("#F4F4F4"),Color.parseColor("#F4F4F4")));

		relativeLayout.addView(contentLayout);

		FrameLayout.LayoutParams phoneEditParams = new FrameLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, Translator.sptopx(36));

		phoneText = new EditText(this);
		phoneText.setId(phoneEditId);
		phoneText.setBackgroundDrawable(Translator.getEditTextDraw(true, Color.parseColor("#FFFFFF"),Color.parseColor("#FFFFFF")));
		phoneText.setLayoutParams(phoneEditParams);
		phoneText.setTextColor(Color.parseColor("#363636"));
		phoneText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		phoneText.setHint("請輸入電話號碼");
		phoneText.setHintTextColor(Color.parseColor("#A7A7A7"));
		phoneText.setPadding(Translator.dptopx(5), 0, 0, 0);
		phoneText.setIncludeFontPadding(false);

		phoneText.setInputType(InputType.TYPE_CLASS_PHONE);
		// The 10-character cap matches the exact length checked on submit, so only shorter input
		// can fail that check.
		phoneText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });
		// Overrides the keyboard type set just above with a numeric one.
		phoneText.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

		contentLayout.addView(phoneText);

		RelativeLayout.LayoutParams entryTextParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		entryTextParams.addRule(RelativeLayout.BELOW, phoneEditId);
		entryTextParams.setMargins(Translator.dptopx(5), Translator.dptopx(5), 0, 0);
		TextView entryText = new TextView(this);
		entryText.setLayoutParams(entryTextParams);
		entryText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		entryText.setId(entryTextId);
		entryText.setTextColor(Color.parseColor("#BB4848"));
		entryText.setText("請輸入電話號碼");

		contentLayout.addView(entryText);

		RelativeLayout.LayoutParams checkBoxParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Both the hint text and the check box sit below the phone field; the check box's larger
		// top margin leaves room for the hint between them.
		checkBoxParams.addRule(RelativeLayout.BELOW, phoneEditId);
		checkBoxParams.setMargins(0, Translator.dptopx(25), 0, 0);

		agreeBox = new CheckBox(this);
		agreeBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		agreeBox.setTextColor(Color.parseColor("#666666"));
		agreeBox.setText("我同意本服務");
		agreeBox.setId(agreeBoxId);
		agreeBox.setLayoutParams(checkBoxParams);

		// The send button is enabled only while the agreement box is checked; it starts disabled.
		agreeBox.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(((CheckBox) v).isChecked()){
					sendSMSButton.setEnabled(true);
					sendSMSButton.setTextColor(Color.parseColor("#363636"));
				}else {
					sendSMSButton.setEnabled(false);
					sendSMSButton.setTextColor(Color.parseColor("#A7A7A7"));
				}
			}
		});

		contentLayout.addView(agreeBox);

		RelativeLayout.LayoutParams agreeTextParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Places the terms link just right of the check box, on the same text baseline.
		agreeTextParams.addRule(RelativeLayout.RIGHT_OF, agreeBoxId);
		agreeTextParams.addRule(RelativeLayout.ALIGN_BASELINE, agreeBoxId);
		agreeTextParams.setMargins(Translator.dptopx(1), 0, 0, 0);

		linkText = new TextView(this);
		linkText.setLayoutParams(agreeTextParams);
		linkText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		linkText.setId(agreeTextId);
		linkText.setTextColor(Color.parseColor("#1a6cdc"));
		linkText.setText(Html.fromHtml("<u>使用條款與隱私政策</u>"));

		linkText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openWebDialog();
			}
		});

		contentLayout.addView(linkText);

		RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		buttonLayoutParams.addRule(RelativeLayout.BELOW, agreeBoxId);
		buttonLayoutParams.setMargins(0, Translator.dptopx(20), 0, 0);

		sendSMSButton = Translator.createButton(this, "送出", buttonLayoutParams, sendSMSId);
		sendSMSButton.setTextColor(Color.parseColor("#A7A7A7"));
		sendSMSButton.setEnabled(false);

		sendSMSButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String phone_number = phoneText.getText().toString();

				// Any length other than 10 shows an alert and sends nothing.
				if(phone_number.length()!=10){
					LoginUtils.showAlert(EntryPhoneActivity.this,"輸入錯誤",ErrMsg.ENTRY_CORRECT_NUMBER);
				}else {
					progress = ProgressDialog.show(EntryPhoneActivity.this,
							"", "Wait", true);
					// Disabled while the request runs so it can't be sent twice; the callback
					// enables it again whatever the outcome.
					sendSMSButton.setEnabled(false);

					TWMSession twmSession = TWMSession.getActiveSession();
					// Posts the phone number to the session's server URL; ENTRY_PHONE is handed
					// back to the callback as the behavior, which selects the follow-up step.
					Request request = Request.newPostRequest(twmSession,
							twmSession.getServerUrl(), RequestBehavior.ENTRY_PHONE,
							requestCallBack);

					Bundle params = new Bundle();
					params.putString("phoneNumber", phone_number);
					request.setParameters(params);
					request.startRequest();
				}
			}
		});

		contentLayout.addView(sendSMSButton);

		setContentView(scrollView);
	}
	
	/**
	 * onCompleted hands its work to mHandler, so dialogs, views and activity starts happen on the
	 * thread that created the handler in onCreate.
	 */
	Request.Callback requestCallBack = new Request.Callback() {
		
		@Override
		public void onCompleted(final Response response, final Behavior behavior) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					try {
						if (progress != null) {
							progress.dismiss();
							progress = null;
						}

						// The button is enabled again for success and failure alike.
						sendSMSButton.setEnabled(true);
						sendSMSButton.setTextColor(Color.parseColor("#363636"));

						if (response.getError() != null) {
							LoginUtils.showAlert(EntryPhoneActivity.this,
									"Connection Error", response.getError()
											.getMessage());
						} else {
							RequestBehavior requestBehavior = (RequestBehavior) behavior;
							JSONTokener jsonTokener = new JSONTokener(response
									.getRawResponse());
							// Only a JSON object goes on; an array, a plain value or any other
							// behavior falls through to the generic failure alert.
							Object jsonResponse = jsonTokener.nextValue();

							if (jsonResponse instanceof JSONObject) {
								JSONObject jsonObject = new JSONObject(jsonResponse.toString());
								String returncode = jsonObject.getString("returnCode");

								// "000" is the success code; any other code shows the server's
								// returnDesc. A missing returnCode throws JSONException, which
								// shows the format-error alert.
								if (!"000".equals(returncode)) {
									LoginUtils.showAlert(EntryPhoneActivity.this,
											"簡訊錯誤",
											jsonObject.getString("returnDesc"));
									return;
								}

								switch (requestBehavior) {
								case ENTRY_PHONE:
									
									// The number is read from the field again here and passed on
									// to VerifySmsActivity.
									Intent intent = new Intent(EntryPhoneActivity.this,VerifySmsActivity.class);
									Bundle bundle = new Bundle();
									bundle.putString("phoneNumber", phoneText.getText().toString());
									intent.putExtras(bundle);
									startActivityForResult(intent, RequestCode.VERIFY_SMS.getRequestCode());
									
									return;

								default:
									break;
								}
							}
							// Reached when the response isn't a JSON object or the behavior isn't
							// ENTRY_PHONE.
							LoginUtils.showAlert(EntryPhoneActivity.this,
									"Connection Error",
									ErrMsg.RETURN_INFO_FAIL);
						}
					} catch (JSONException jsonException) {
						L.e(jsonException.getMessage(), jsonException);
						LoginUtils.showAlert(EntryPhoneActivity.this, "格式錯誤",
								jsonException.getMessage());
					} catch (Exception e) {
						L.e(e.getMessage(), e);
						LoginUtils.showAlert(EntryPhoneActivity.this,
								"Exception", e.getMessage());
					}
				}
			});
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The request code isn't checked, so any RESULT_OK returned to this activity counts as a
		// verified login.
		if(resultCode == RESULT_OK){
			L.d("Login verify success!!!");
			// The result is set before finish so the caller receives RESULT_OK; finish only
			// schedules the close, so the success report still runs.
			setResult(RESULT_OK);
			this.finish();

			TWMSession.getActiveSession().runLoginSuccess();
		}else {
			L.d("Login verify Cancel!!!");
			// Clears the number for a fresh entry; the agreement box and the send button keep
			// their state.
			phoneText.setText("");
		}
	}

	private void openWebDialog(){
		// Posted through the handler, so the dialog is built and shown on a later pass of the main
		// loop rather than inside the click.
		final Runnable closure = new Runnable() {
			@Override
			public void run() {
				agreeDialog = new WebDialog(EntryPhoneActivity.this, TWMSession
						.getActiveSession().getServerUrl(), "info/service", null,
						TWMSession.getActiveSession().isStaging(),android.R.style.Theme_Translucent_NoTitleBar, null);
				agreeDialog.setAllowBack(true);
				agreeDialog.show();
			}
		};
		runWithHandler(mHandler, closure);
	}

	/**
	 * Does nothing when the handler is null; mHandler is set at the start of onCreate.
	 */
	private static void runWithHandler(Handler handler, Runnable runnable) {
		if (handler != null) {
			handler.post(runnable);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismisses any dialog still open so it isn't left attached to the activity's window after
		// destruction.
		if (progress != null) {
			progress.dismiss();
		}
		if (agreeDialog != null) {
			agreeDialog.dismiss();
		}
		// Runs on every destruction but a configuration change, including after success (when
		// nothing is pending any more) and when onCreate found no pending request.
		if (!isChangingConfigurations()) {
			TWMSession.getActiveSession().runLoginCancel();
		}
	}
}
