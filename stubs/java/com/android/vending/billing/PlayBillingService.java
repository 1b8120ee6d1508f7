// Stand-in for the Play Store's billing service, answering as the store would
// for a user who has not paid: getBuyIntent gives no BUY_INTENT, getPurchases
// lists only purchases a test set with setPurchase(), consumePurchase removes
// them. The signature is a SHA-256 digest of the purchase data, not an RSA
// signature. Not the vendor's code.
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayBillingService extends Service {

    private static final String TAG = "PlayBillingService";

    // In-app Billing v3 response codes
    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    private static final Object LOCK = new Object();
    /** Purchases not yet consumed, by purchase token. */
    private static final Map<String, Purchase> purchases = new LinkedHashMap<String, Purchase>();
    private static int orderCount;

    private static final class Purchase {
        final String packageName;
        final String sku;
        final String data;
        final String signature;

        Purchase(String packageName, String sku, String data, String signature) {
            this.packageName = packageName;
            this.sku = sku;
            this.data = data;
            this.signature = signature;
        }
    }

    /**
     * Records an unconsumed purchase of sku by the app packageName; getPurchases
     * lists it until consumePurchase is called with purchaseToken.
     * Returns the purchase data JSON.
     */
    public static String setPurchase(String packageName, String sku, String purchaseToken) {
        synchronized (LOCK) {
            orderCount++;
            String data;
            try {
                data = new JSONObject()
                        .put("orderId", "GPA.0000-0000-0000-" + orderCount)
                        .put("packageName", packageName)
                        .put("productId", sku)
                        .put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", 0)
                        .put("purchaseToken", purchaseToken)
                        .toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            // Purchases are keyed by token alone, so setting a token again replaces its purchase,
            // and two tokens for one SKU give two listed purchases; the real store keeps at most
            // one unconsumed purchase per SKU.
            purchases.put(purchaseToken, new Purchase(packageName, sku, data, sign(data)));
            return data;
        }
    }

    /** Forgets every purchase. */
    public static void reset() {
        synchronized (LOCK) {
            purchases.clear();
            orderCount = 0;
        }
    }

    private static String sign(String data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku,
                String type, String developerPayload) {
            Log.d(TAG, "getBuyIntent(" + apiVersion + ", " + packageName + ", " + sku
                    + ", " + type + ", " + developerPayload + ")");
            int code = RESULT_BILLING_UNAVAILABLE;
            synchronized (LOCK) {
                // The type argument is ignored here and in getPurchases, so in-app and
                // subscription items are not told apart, as the real service does.
                for (Purchase p : purchases.values()) {
                    if (p.packageName.equals(packageName) && p.sku.equals(sku)) {
                        code = RESULT_ITEM_ALREADY_OWNED;
                    }
                }
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", code);
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type,
                String continuationToken) {
            Log.d(TAG, "getPurchases(" + apiVersion + ", " + packageName + ", " + type
                    + ", " + continuationToken + ")");
            ArrayList<String> skus = new ArrayList<String>();
            ArrayList<String> dataList = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            synchronized (LOCK) {
                for (Purchase p : purchases.values()) {
                    if (p.packageName.equals(packageName)) {
                        skus.add(p.sku);
                        dataList.add(p.data);
                        signatures.add(p.signature);
                    }
                }
            }
            Bundle result = new Bundle();
            // Everything comes in one page: continuationToken is ignored and no
            // INAPP_CONTINUATION_TOKEN is ever set, where the real service pages long lists.
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", dataList);
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return result;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            Log.d(TAG, "consumePurchase(" + apiVersion + ", " + packageName + ", "
                    + purchaseToken + ")");
            synchronized (LOCK) {
                Purchase p = purchases.get(purchaseToken);
                if (p == null || !p.packageName.equals(packageName)) {
                    return RESULT_ITEM_NOT_OWNED;
                }
                purchases.remove(purchaseToken);
                return RESULT_OK;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
