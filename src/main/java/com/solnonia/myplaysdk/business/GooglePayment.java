/*
 * Runs in-app purchases through the Play billing service. The constructor binds the service, and
 * on connect it re-provisions any unconsumed purchases. payment asks MyplayService for an order
 * number, then launches the buy flow with that order as the developer payload; the activity's
 * result must be forwarded to onResult or onResultAsync. provision uploads each receipt, reports
 * success through the handler, and consumes the purchase only after the server accepts it.
 * Blocking calls run on a cached thread pool, and iabService is null until the service connects
 * and again after it disconnects.
 */
package com.solnonia.myplaysdk.business;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.appsflyer.AppsFlyerLib;
import com.solnonia.myplaysdk.app.Sdk;
import com.solnonia.myplaysdk.app.State;
import com.solnonia.myplaysdk.service.MyplayService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePayment {

	/**
	 * An Activity is needed because the buy flow is started for a result, and it is also used to
	 * bind and unbind the service.
	 */
	private Activity context;
	private ExecutorService executor;
	private IInAppBillingService iabService;
	private Sdk sdk;
	/**
	 * Dereferenced without a check by onResult and provision. Set it before the service connects,
	 * because the connect callback can already provision purchases.
	 */
	private Handler handler;
	private ServiceConnection serviceConn;

	/**
	 * Values the billing service returns under the "RESPONSE_CODE" key.
	 */
	public static final int IAB_RESPONSE_OK = 0;
	public static final int IAB_RESPONSE_USER_CANCELED = 1;
	public static final int IAB_RESPONSE_SERVICE_UNAVAILABLE = 2;
	public static final int IAB_RESPONSE_BILLING_UNAVAILABLE = 3;
	public static final int IAB_RESPONSE_ITEM_UNAVAILABLE = 4;
	public static final int IAB_RESPONSE_DEVELOPER_ERROR = 5;
	public static final int IAB_RESPONSE_ERROR = 6;
	public static final int IAB_RESPONSE_ITEM_ALREADY_OWNED = 7;
	public static final int IAB_RESPONSE_ITEM_NOT_OWNED = 8;

	private static final int API_VERSION = 3;

	public GooglePayment(Activity activity) {

		context = activity;
		executor = Executors.newCachedThreadPool();
		sdk = Sdk.getInstance();
		bindIabService();
	}

	private void bindIabService() {
		serviceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				iabService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				iabService = IInAppBillingService.Stub.asInterface(service);

				// provision purchases that are still unconsumed
				checkPurchaseAsync(null);
			}
		};

		Intent intent = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND");
		// Binding requires an explicit package on newer Android versions, so the Play Store
		// package is named here.
		intent.setPackage("com.android.vending");
		context.bindService(intent, serviceConn, Context.BIND_AUTO_CREATE);
	}
	
	public void setHandler(Handler handler){
		this.handler = handler;
	}

	public void unbindBillingService() {
		// Skips unbinding while not connected, because iabService is null before connection and
		// after a disconnect.
		if (iabService != null) {
			context.unbindService(serviceConn);
		}
	}

	public void payment(final String productId, final String serverId,
			final String roleId) {

		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					MyplayService mps = MyplayService.getInstance();
					JSONObject jo = mps.getGoogleOrderNo(productId, serverId,
							roleId);
					String returnCode = jo.optString("result");

					// The shown code treats a result of "-100" as success, and resultDes then
					// carries the server's order id. Any other result ends silently.
					if ("-100".equals(returnCode)) {
						String myplayOrderId = jo
								.optString("resultDes");

						// The order id is passed as the developer payload, so it comes back inside
						// the purchase data and ties the Play purchase to the server order.
						Bundle buyIntentBundle = iabService.getBuyIntent(
								API_VERSION, context.getPackageName(),
								productId, "inapp", myplayOrderId);

						int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
						
						Log.d(Sdk.SDK_TAG, "iabService.getBuyIntent() responseCode = " + responseCode);						

						PendingIntent pendingIntent = buyIntentBundle
								.getParcelable("BUY_INTENT");

						// A missing BUY_INTENT means the service refused the request, and the
						// alert shows its response code.
						if (pendingIntent == null) {						
							sdk.showAlert(context, "錯誤代碼：" + responseCode);
						} else {
							// The outcome arrives in the activity's onActivityResult with
							// Sdk.REQUEST_CODE_Billing, which must pass it on to onResult.
							context.startIntentSenderForResult(
									pendingIntent.getIntentSender(), Sdk.REQUEST_CODE_Billing,
									new Intent(), 0, 0, 0);
						}

					}

				} catch (RemoteException e) {
					sdk.showAlert(context, "網路異常，請稍後重試");
					e.printStackTrace();
				} catch (IntentSender.SendIntentException e) {
					sdk.showAlert(context, "網路異常，請稍後重試");
					e.printStackTrace();
				} catch (JSONException e) {
					sdk.showAlert(context, "網路異常，請稍後重試");
					e.printStackTrace();
				} catch (IOException e) {
					sdk.showAlert(context, "網路異常，請稍後重試");
					e.printStackTrace();
				}
			}
		});
	}

	public void checkPurchaseAsync(final String token) {

		executor.execute(new Runnable() {
			@Override
			public void run() {
				checkPurchase(token);
			}
		});
	}

	public void checkPurchase(String token) {
		
		Log.d(Sdk.SDK_TAG, "check google play purchase start...");
		
		try {

			// The token is null for the first page and a continuation token for each later page.
			Bundle ownedItems = iabService.getPurchases(API_VERSION,
					context.getPackageName(), "inapp", token);
			int responseCode = ownedItems.getInt("RESPONSE_CODE");
			
			Log.d(Sdk.SDK_TAG, "iabService.getPurchases() responseCode=" + responseCode);
			
			if (responseCode == IAB_RESPONSE_OK) {
				ArrayList<String> purchaseDataList = ownedItems
						.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

				// An empty page returns early, which also skips the continuation check below.
				if (purchaseDataList.size() == 0) {
					return;
				}
				Log.d(Sdk.SDK_TAG, "iabService purchase data list = " + purchaseDataList);
				ArrayList<String> signatureList = ownedItems
						.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

				for (int i = 0; i < purchaseDataList.size(); i++) {
					String purchaseData = purchaseDataList.get(i);
					// The signature list runs parallel to the data list, matched by index.
					String signature = signatureList.get(i);

					provision(purchaseData, signature);
				}

				String continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
				
				if(continuationToken != null){
					// Each further page is fetched by recursion on the same thread, and
					// provisioning continues page by page.
					checkPurchase(continuationToken);
				}
			}

		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void onResultAsync(final Intent data) {

		executor.execute( new Runnable() {
			@Override
			public void run() {
				onResult(data);
			}
		});
		
	}
	
	public void onResult(Intent data) {		
		
		// The default of 0 equals IAB_RESPONSE_OK, so an Intent without the extra takes the
		// success branch.
		int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
		String purchaseData;
		String dataSignature;
		Log.d(Sdk.SDK_TAG, "iabService.onResult() responseCode = " + responseCode);
		
		switch (responseCode) {
		case IAB_RESPONSE_OK:

			purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			provision(purchaseData, dataSignature);
			break;
			
		case IAB_RESPONSE_ITEM_ALREADY_OWNED:
			// There is no break, so this case falls through to default: the alert is shown and
			// DEAL_FAIL is also sent.
			sdk.showAlert(context, "因先前網路異常，查無此商品購買記錄，請重新登入google帳號同步資料，然後重啟遊戲進行補點");
			
		default:
			handler.sendEmptyMessage(State.DEAL_FAIL);
			break;
		}
	}

	private void provision(String purchaseData, String dataSignature) {
		
		try {
			MyplayService mps = MyplayService.getInstance();
			String response = mps.uploadReceipt(purchaseData, dataSignature);

			JSONObject jo = new JSONObject(response);
			String uploadResultCode = jo
					.optString("result", "");
			String resultDes = jo.optString("resultDes",
					"");
			sdk.showToast(resultDes);
			// The purchase is consumed only after the server accepts the receipt. Otherwise it
			// stays owned and checkPurchase provisions it again on the next connect.
			if (uploadResultCode.equals("-100")) {
				handler.sendEmptyMessage(State.DEAL_SUCCESS);
				AppsFlyerLib.sendTrackingWithEvent(context.getApplicationContext(), "purchase", "");
				// consume
				String token = new JSONObject(purchaseData)
						.optString("purchaseToken");
				int responseCode = iabService.consumePurchase(API_VERSION,
						context.getPackageName(), token);
				Log.d(Sdk.SDK_TAG, "iabService.consumePurchase() responseCode = " + responseCode);
			}

		} catch (RemoteException | IOException | JSONException e) {
			// Exceptions are only logged. The purchase is left unconsumed, so the next purchase
			// check retries it.
			e.printStackTrace();
		}
	}


}
