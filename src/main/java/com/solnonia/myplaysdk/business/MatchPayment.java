/*
 * Payment path through TWMGameCash. payment fetches an order number from MyplayService and starts
 * the TWMGameCash pay flow with it, and matchCallback receives the outcome. On PAY_SUCCESS the
 * bill item's fields are packed into a JSON receipt and uploaded on a background AsyncTask; other
 * results are ignored. Each instance registers its TWMGameCash globally with setGameCash and
 * switches on staging mode.
 */
package com.solnonia.myplaysdk.business;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.solnonia.login.utils.L;
import com.solnonia.login.utils.LoginUtils;
import com.solnonia.myplaysdk.app.Sdk;
import com.solnonia.myplaysdk.service.MyplayService;
import com.solnonia.pt.gamecashflow.TWMGameCash;
import com.solnonia.pt.gamecashflow.model.BillItem;
import com.solnonia.pt.gamecashflow.model.Result;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class MatchPayment {

	private Activity activity;
	private TWMGameCash gameCash;
	private MyplayService mps;


	public MatchPayment(Activity activity) {
		this.activity = activity;
		mps = MyplayService.getInstance();
		gameCash = new TWMGameCash(activity);
		// Registers this instance's TWMGameCash globally, so the last MatchPayment constructed
		// wins.
		TWMGameCash.setGameCash(gameCash);
		gameCash.setStaging(true);
	}

	/**
	 * getGoogleOrderNo runs on the calling thread, and errors are only logged. A result other than
	 * "-100" ends without starting the pay flow.
	 */
	public void payment(String productId, String serverId, String roleId) {
		
		try {
			JSONObject jo = mps.getGoogleOrderNo(productId, serverId, roleId);
			String returnCode = jo.optString("result");

			if ("-100".equals(returnCode)) {
				String myplayOrderId = jo.optString("resultDes");
				gameCash.pay(activity, productId, myplayOrderId, matchCallback);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void logout(){
		gameCash.logout(activity, matchCallback);
	}

	/**
	 * This field initializer runs before the constructor body, so the callback already exists when
	 * payment or logout pass it on.
	 */
	TWMGameCash.GameCashCallback matchCallback = new TWMGameCash.GameCashCallback() {

		@Override
		public void onComplete(BillItem billItem, Result result) {

			switch (result) {
			case PAY_SUCCESS:
				final JSONObject receipt = new JSONObject();
				try {
					receipt.put("userId", billItem.getUserId());
					receipt.put("contentId", billItem.getContentId());
					receipt.put("contentPrice", billItem.getContentPrice());
					receipt.put("paidPrice", billItem.getPaidPrice());
					receipt.put("transNo", billItem.getTrans_no());
					receipt.put("payType", billItem.getPayType());
					receipt.put("status", billItem.getStatus());
					receipt.put("extraInfo", billItem.getExtraInfo());

					

					new AsyncTask<Void, Void, Void>() {

						private String text;

						@Override
						protected Void doInBackground(Void... params) {

							try {
								String response = mps.uploadMatchReceipt(receipt);

								JSONObject jo = new JSONObject(response);
								String uploadResultCode = jo.optString("result",
										"");
								String resultDes = jo.optString(
										"resultDes", "");

								// The server's description is shown whatever the result code.
								Sdk.getInstance().showAlert(activity,
										resultDes);

								if (uploadResultCode.equals("-100")) {
									//success
								}

							} catch (Exception e) {
								e.printStackTrace();
								// text is set only on failure. onPostExecute then shows it as a
								// toast on the UI thread.
								text = "發生網路異常導致交易中斷，稍後再將點數轉入服務器";
							}

							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							if (text != null) {
								Toast.makeText(activity, text,
										Toast.LENGTH_LONG).show();
							}
						}
					}.execute();

				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;

			// Every result other than PAY_SUCCESS is ignored here.
			default:
				break;
			}
		}

		@Override
		public void onError(String errCode, String error_description) {
			LoginUtils.showAlert(activity, "ERROR", errCode + " " + error_description);
			L.e(errCode + " " + error_description);
		}
	};


}
