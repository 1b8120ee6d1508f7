/*
 * Static accessors for device, app and account identifiers. Each one is read on demand through the
 * static context field, so context must be assigned before any call except the gameId pair,
 * getCountryCode, getOsName, getOsVersion, getDeviceModel and isRoot. The advertising ID, push
 * token and email are computed once and cached in static fields. The device id is persisted in
 * pref under "deviceId". Platform values that can be null are joined to "" so that callers always
 * get a String; a null becomes the text "null".
 */
package com.solnonia.myplaysdk.business;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.solnonia.myplaysdk.app.Sdk;
import com.solnonia.myplaysdk.util.RootChecker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

public class Device {

	/**
	 * Never null-checked here; every platform lookup dereferences it directly.
	 */
	public static Context context;
	/**
	 * Must be assigned before getDeviceId, which stores and reads the generated id here.
	 */
	public static SharedPreferences pref;
	private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * Null means not fetched yet. A failed lookup stores "", so the failure is cached and later
	 * calls do not retry.
	 */
	private static String advertisingId;
	private static String email;
	private static String pushToken;
	private static String gameId;

	public static String getGameId() {
		return gameId;
	}

	public static void setGameId(String gameId) {
		Device.gameId = gameId;
	}

	public static String getAdvertisingId() {

		if (advertisingId == null) {
			try {
				advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(
						context).getId();
			} catch (GooglePlayServicesRepairableException | IOException
					| GooglePlayServicesNotAvailableException e) {
				advertisingId = "";
				e.printStackTrace();
			}
		}

		return advertisingId;
	}

	public static String getAppVersionCode() {
		PackageManager pm = context.getPackageManager();
		// Stays "" when the package lookup throws, so callers get an empty string rather than an
		// exception.
		String versionCode = "";
		try {
			PackageInfo packageInfo = pm.getPackageInfo(
					context.getPackageName(), 0);
			// The int version code becomes text, e.g. 12 gives "12".
			versionCode = String.valueOf(packageInfo.versionCode);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * An IOException from register propagates and leaves pushToken null, so the next call tries to
	 * register again. register blocks on the network, so call this off the main thread.
	 */
	public static String getPushToken() throws IOException {
		if (pushToken == null) {
			GoogleCloudMessaging gcm = GoogleCloudMessaging
					.getInstance(context);
			pushToken = gcm.register(GCM_SENDER_ID);
		}

		return pushToken;
	}

	public static String getDeviceId() {
		// The "" default makes a missing key and an empty stored value take the same branch, and
		// both generate a new UUID.
		String deviceId = pref.getString("deviceId", "");

		if (deviceId.isEmpty()) {
			deviceId = UUID.randomUUID().toString();
			// commit writes synchronously, so the new id is on disk before it is returned and
			// later calls see the same id.
			pref.edit().putString("deviceId", deviceId).commit();
			Log.i(Sdk.SDK_TAG, "Device ID(new): " + deviceId);
		} else {
			Log.i(Sdk.SDK_TAG, "Device ID(no change): " + deviceId);
		}

		return deviceId;
	}

	public static String getAndroidId() {
		String androidId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// The string concatenation turns a null ANDROID_ID into "null" instead of returning null.
		return "" + androidId;
	}

	public static String getCountryCode() {
		return Locale.getDefault().getCountry();
	}

	public static String getImei() {

		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId();
		return "" + deviceId;
	}

	public static String getImsi() {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String subscriberId = tm.getSubscriberId();
		return "" + subscriberId;
	}

	public static String getSimOperator() {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String simOperator = tm.getSimOperator();

		// TextUtils.isEmpty covers both null and "", and both are replaced by the fixed fallback
		// value.
		if (TextUtils.isEmpty(simOperator)) {
			simOperator = "00000";
		}

		return simOperator;

	}

	public static String getMacAddress() {
		WifiManager wm = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wm.getConnectionInfo();
		String macAddress = info.getMacAddress();
		return "" + macAddress;
	}

	public static String getDeviceModel() {
		String manufacturer = Build.MANUFACTURER;
		// Only the first character is upper-cased, which assumes MANUFACTURER is non-empty. For
		// example, "samsung" with model "X1" gives "Samsung-X1".
		manufacturer = Character.toUpperCase(manufacturer.charAt(0))
				+ manufacturer.substring(1);
		return manufacturer + '-' + Build.MODEL;
	}

	public static String getEmail() {
		// Cached after the first call, even when no Google accounts exist. In that case the list
		// formats as "[]", and two accounts format as "[a, b]".
		if (email == null) {
			Account[] accounts = AccountManager.get(context).getAccountsByType(
					"com.google");
			ArrayList<String> emails = new ArrayList<String>();
			for (Account account : accounts) {
				emails.add(account.name);
			}
			email = emails.toString();
		}
		return email;
	}

	public static String getOsName() {
		return "Android";
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String isRoot() {

		// The boolean from RootChecker.check becomes "true" or "false".
		return String.valueOf(RootChecker.check());
	}

	public static boolean isConnected() {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// null when there is no active network
		return (networkInfo != null && networkInfo.isConnected());
	}

}
