/*
 * Wraps every HTTP call the SDK makes to its platform server and builds the web-page URLs it
 * opens, using OkHttp for transport and org.json for payloads. init must run first: it stores the
 * private key and the Properties that hold the endpoint paths, creates the HTTP client and may
 * replace the host from the game-environment reply. Each later call concatenates host, a
 * configured path and values read from Device and LoginInfo. Most signed calls hash a pattern
 * ending in the private key with MD5 and send a slice of the hex as a verify code. Requests run
 * synchronously through get and post, which throw IOException on any non-2xx status.
 */
package com.solnonia.myplaysdk.service;

import android.util.Log;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.solnonia.myplaysdk.app.Sdk;
import com.solnonia.myplaysdk.business.Device;
import com.solnonia.myplaysdk.business.GameCard;
import com.solnonia.myplaysdk.business.LoginInfo;
import com.solnonia.myplaysdk.business.Payment;
import com.solnonia.myplaysdk.business.Product;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazily created singleton whose state (key, config, client, host) is shared by every caller once
 * init has filled it.
 */
public class MyplayService {
	private static MyplayService instance;
	/**
	 * Appended last to most verify patterns and in the middle of the partner-login pattern; it is
	 * only hashed and never sent as a field itself.
	 */
	private String privateKey;
	/**
	 * Holds the platform address and every PATH_* endpoint read below; a missing key makes
	 * getProperty return null, which string concatenation turns into the text "null" inside the
	 * URL.
	 */
	private Properties config;
	/**
	 * Created in init, so calling get or post before init throws NullPointerException.
	 */
	private OkHttpClient httpClient;
	/**
	 * Content type for the JSON bodies posted by the order, receipt and button-bar calls; the
	 * form-encoded calls set their own type through FormEncodingBuilder.
	 */
	private static final MediaType jsonType = MediaType.parse("application/json; charset=utf-8");
	/**
	 * Prefix for every request except getGameEnv; only init assigns it, so it stays null until a
	 * game-environment reply with the matching return code arrives.
	 */
	private String host;
	
	/**
	 * @return Singleton MyplayService instance
	 */
	public static MyplayService getInstance() {
		// The check and the assignment are not synchronized, so the first call should come from
		// one thread before others use the instance.
		if (instance == null) {
			instance = new MyplayService();
		}
		return instance;
	}
	
	/**
	 * Avoid other class create instance.
	 */
	private MyplayService() {}

	/**
	 * Set up the game private key and the properties.
	 * 
	 * <br>
	 * Set up the http request object.
	 * <br>
	 * Send getGameEnv request.
	 * Property "ENV_ADDRESS" would be set as new host.
	 * 
	 * @param privateKey
	 * @param config
	 * @return getGameEnv() response
	 * @throws IOException
	 * @throws JSONException
	 */
	public JSONObject init(String privateKey, Properties config) throws IOException, JSONException {
		this.privateKey = privateKey;
		this.config = config;
		// Every init builds a new client, so calling init again replaces the previous client and
		// configuration.
		httpClient = new OkHttpClient();
		// getGameEnv uses platformIp rather than host, which is why it can run before host is
		// known.
		JSONObject resultJson = getGameEnv();
		String returnCode = resultJson.optString("RETURN_CODE");
		// Only this exact RETURN_CODE updates host; any other code keeps the earlier host, which
		// is null on the first init, and the reply is still returned for the caller to inspect.
		if ("-100".equals(returnCode)) {
			this.host = resultJson.optString("ENV_ADDRESS");
		}
		return resultJson;
	}
	
	/**
	 * Send getGameEnv request due to the host may be changed.
	 * 
	 * @return getGameEnv() response
	 * @throws IOException
	 * @throws JSONException
	 */
	private JSONObject getGameEnv() throws IOException, JSONException {
		// The base address comes from the platformIp property, not from host, because host is not
		// known yet.
		String platformIp = config.getProperty("platformIp");
		String path = config.getProperty("PATH_GET_GAME_ENV");
		String gameId = "?game_id=" + Device.getGameId();
		String versionCode = "&version_code=" + Device.getAppVersionCode();
		

		String url = platformIp + path + gameId + versionCode;
		Log.i(Sdk.SDK_TAG, "getGameEnv() request:" + url);
		String response = get(url);
		Log.i(Sdk.SDK_TAG, "getGameEnv() response:" + response);
		return new JSONObject(response);
	}
	
	/**
	 * Call API with GET method.
	 * @param url API address
	 * @return Response string
	 * @throws IOException
	 */
	public String get(String url) throws IOException {
		// execute() is synchronous, so this blocks the calling thread until the whole reply
		// arrives.
		Request request = new Request.Builder().url(url).build();
		Response response = httpClient.newCall(request).execute();
		// Any status outside 200..299 counts as failure; the body is closed first so its
		// connection is released before the IOException reports the code.
		if (!response.isSuccessful()) {
			response.body().close();
			throw new IOException("http response code error:" + response.code());
		}
		// string() reads the whole body into memory and closes it.
		return response.body().string();
	}
	
	/**
	 * Call API with POST method.
	 * @param url API address
	 * @param requestBody Request body
	 * @return Response string
	 * @throws IOException
	 */
	public String post(String url, RequestBody requestBody) throws IOException {
		// Same contract as get: blocks, throws IOException with the code on a non-2xx reply,
		// otherwise returns the full body as text.
		Request request = new Request.Builder().url(url).post(requestBody).build();
		Response response = httpClient.newCall(request).execute();
		if (!response.isSuccessful()) {
			response.body().close();
			throw new IOException("http response code error:" + response.code());
		}
		return response.body().string();
	}
	
	/**
	 * Renders a form body as its encoded text (e.g. "a=1&b=x%20y") for logging only; the body
	 * passed to post is unchanged.
	 */
	private String stringTo(RequestBody formData) throws IOException {
		Buffer buffer = new Buffer();
		formData.writeTo(buffer);
		return buffer.readUtf8();
	}
	
	/**
	 * Get 3rd party (Corunning) token.
	 *
	 * @param corunningId
	 * @return getToken() response
	 * @throws IOException
	 * @throws JSONException
	 */
	public JSONObject getCorunningToken(String corunningId) throws IOException, JSONException {
		String path = config.getProperty("PATH_CORUNNING_TOKEN");
		String url = host + path;
		// Query keys here are upper case (GAME_ID, PARTNER_ID, USER_ID), unlike the lower-case
		// game_id used by getGameEnv.
		String gameId = "?GAME_ID=" + Device.getGameId();
		String corunning = "&PARTNER_ID=LINE";
		String userId = "&USER_ID=" + corunningId;
		
		// The partner id is the fixed value "LINE", and corunningId is appended without encoding.
		url = url + gameId + corunning + userId;
		Log.i(Sdk.SDK_TAG, "getToken() request:" + url);
		String response = get(url);
		Log.i(Sdk.SDK_TAG, "getToken() response:" + response);
		return new JSONObject(response);
	}
	
	/**
	 * Get PGID by Corunning info.
	 *
	 * @param corunningId
	 * @param passWord
	 * @param token
	 * @return getCorunningPgid() response
	 * @throws IOException
	 * @throws JSONException
	 */
	public JSONObject getCorunningPgid(String corunningId, String passWord, String token, String username) throws IOException, JSONException {
		// The server must rebuild this exact concatenation order, with no separators, to check the
		// code; changing the order or any part breaks verification.
		String pattern = corunningId + token + privateKey + passWord + Device.getDeviceId();
		// An MD5 hex string has 32 characters; substring(3, 11) keeps the 8 characters at indexes
		// 3 through 10, which are then upper-cased with Locale.US so the result does not depend on
		// the device language.
		String verifyCode = md5(pattern).substring(3, 11).toUpperCase(Locale.US);

		FormEncodingBuilder builder = new FormEncodingBuilder();
		builder.add("GAME_ID", Device.getGameId());
		builder.add("PARTNER_ID", "LINE");
		builder.add("USER_ID", corunningId);
		builder.add("PWD", passWord);
		builder.add("DEVICE_ID", Device.getDeviceId());
		builder.add("TOKEN", token);
		// Fixed default server id for corunning login
		builder.add("SERVER_ID", "1234");
		builder.add("REGION", Device.getCountryCode());
		builder.add("USER_NAME", username);
		builder.add("VERIFY_CODE", verifyCode);
		// The same deviceId and token values are sent in the form and hashed into VERIFY_CODE, so
		// the form fields and the pattern must stay in step.
		RequestBody requestBody = builder.build();
		Log.i(Sdk.SDK_TAG, "getCorunningPgid() request:" + requestBody);
		String response = post(host + config.getProperty("PATH_CORUNNING_LOGIN"), requestBody);
		Log.i(Sdk.SDK_TAG, "getCorunningPgid() response:" + response);
		return new JSONObject(response);
	}
	
	/**
	 * Get PGID.
	 *
	 * @return getGamePgid() response
	 * @throws IOException
	 * @throws JSONException
	 */
	public JSONObject getGamePgid() throws IOException, JSONException {
		// The timestamp is read once so the logintime field and the verify pattern carry the same
		// value; reading it twice could cross a second boundary and make the code fail to match.
		final String loginTime = getTimeString();
		// Underscore-joined pattern: "myplay1_" + deviceId + "_" + pgid + "_" + gameId + "_" +
		// loginTime + "_" + privateKey.
		final String pattern = "myplay1_" + Device.getDeviceId() + "_" + LoginInfo.getPgid() + "_" + Device.getGameId() + "_" + loginTime + "_" + privateKey;
		final FormEncodingBuilder builder = new FormEncodingBuilder();
		builder.add("isJbRoot", Device.isRoot());
		builder.add("versionCode", Device.getAppVersionCode());
		builder.add("deviceId", Device.getDeviceId());
		builder.add("os", Device.getOsName());
		builder.add("gameId", Device.getGameId());
		builder.add("gid", LoginInfo.getPgid());

		builder.add("phonemodel", Device.getDeviceModel());
		builder.add("osversion", Device.getOsVersion());
		builder.add("pwd", LoginInfo.getPassword());
		builder.add("logintime", loginTime);
		builder.add("imei", Device.getImei());

		builder.add("imsi", Device.getImsi());
		builder.add("androidId", Device.getAndroidId());
		builder.add("macAddress", Device.getMacAddress());
		builder.add("advertisingId", Device.getAdvertisingId());
		builder.add("email", Device.getEmail());

		// getVerifyCode turns the pattern into the 10-character code the server recomputes from
		// the other fields.
		builder.add("verify", getVerifyCode(pattern));
		
		RequestBody requestBody = builder.build();
		// The request body carries the password, so it is not logged
		Log.i(Sdk.SDK_TAG, "getGamePgid() request");
		String response = post(host + config.getProperty("PATH_GETPGID"), requestBody);
		// This endpoint's reply passes through trimJsonStringGarbage before parsing, unlike the
		// calls that parse the body directly.
		response = trimJsonStringGarbage(response);
		Log.i(Sdk.SDK_TAG, "getGamePgid() response:" + response);
		return new JSONObject(response);
	}
	
	/**
	 * Upload member game info.
	 *
	 * @param eventName
	 * @param serverId
	 * @param roleId
	 * @return uploadLoginInfo() response
	 * @throws IOException
	 * @throws JSONException
	 */
	public JSONObject uploadLoginInfo(String eventName, String serverId, String roleId) throws IOException, JSONException {
		// As in getGamePgid, one timestamp feeds both the logintime field and the verify pattern.
		final String loginTime = getTimeString();
		// Same pattern layout as getGamePgid; the event type, push token, server and role fields
		// are sent but not hashed.
		final String pattern = "myplay1_" + Device.getDeviceId() + "_" + LoginInfo.getPgid() + "_" + Device.getGameId() + "_" + loginTime + "_" + privateKey;
		final FormEncodingBuilder builder = new FormEncodingBuilder();
		builder.add("type", eventName);
		builder.add("pushToken", Device.getPushToken());
		builder.add("isJbRoot", Device.isRoot());
		builder.add("versionCode", Device.getAppVersionCode());
		builder.add("deviceId", Device.getDeviceId());
		builder.add("os", Device.getOsName());
		builder.add("gameId", Device.getGameId());
		builder.add("gid", LoginInfo.getPgid());
		
		builder.add("phonemodel", Device.getDeviceModel());
		builder.add("osversion", Device.getOsVersion());
		builder.add("serverId", serverId);
		builder.add("roleId", roleId);
		
		builder.add("logintime", loginTime);
		builder.add("imei", Device.getImei());
		builder.add("imsi", Device.getImsi());
		builder.add("androidId", Device.getAndroidId());
		builder.add("macAddress", Device.getMacAddress());
		
		builder.add("advertisingId", Device.getAdvertisingId());
		builder.add("email", Device.getEmail());
		builder.add("verify", getVerifyCode(pattern));
		
		RequestBody requestBody = builder.build();
		// stringTo reads the encoded form only for this log line; post still sends the same body.
		Log.i(Sdk.SDK_TAG, "uploadLoginInfo() request:" + stringTo(requestBody));
		String response = post(host + config.getProperty("PATH_UPLOAD_LOGININFO"), requestBody);
		// The reply is cleaned of backslashes and outer quotes before it is parsed as JSON.
		response = trimJsonStringGarbage(response);
		Log.i(Sdk.SDK_TAG, "uploadLoginInfo() response:" + response);
		return new JSONObject(response);
	}
	
	/**
	 * Formats the current time as 14 digits, year through second, in the device's default time
	 * zone; getButtonbar instead formats the same pattern in GMT.
	 */
	private String getTimeString() {
		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	    return dateFormat.format(new Date());
	}
	
	private String getVerifyCode(String pattern) {
		// Keeps hex characters 5 through 14, 10 in all, upper-cased with Locale.US;
		// getCorunningPgid takes a different, 8-character slice.
		final String verifyCode = md5(pattern).substring(5, 15).toUpperCase(Locale.US);
		return verifyCode;
	}
	
	/**
	 * Get MD5 encrypt string.
	 *
	 * @param pattern
	 * @return MD5 encrypt string
	 */
	private String md5(String pattern) {
		// Stays empty when either checked exception is caught, so the method returns "" instead of
		// throwing.
		String result = "";
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
		    // Hashes the UTF-8 bytes, so non-ASCII text gives the same digest on every device.
		    byte[] byteData = digest.digest(pattern.getBytes("UTF-8"));
		    StringBuilder sb = new StringBuilder();
		    for(int i = 0; i < byteData.length; i++) {
		    	// Adding 0x100 makes every byte a three-digit hex number, and dropping the first
		    	// digit keeps a zero-padded pair: byte 0x0a gives 10 + 256 = 266, "10a", then
		    	// "0a", so the result always has 32 characters.
		    	sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
		    }
		    result = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Turns a reply that arrives as a quoted, escaped JSON string into plain JSON.
	 */
	private String trimJsonStringGarbage(String response) {
		// Removes every backslash, including any inside values: "{\"a\":1}" with its outer quotes
		// becomes "{"a":1}" with its outer quotes.
		String result = response.replace("\\", "");
		// Each anchored replaceAll removes at most one quote at the start and one at the end, so
		// the example above ends as {"a":1}.
		result = result.replaceAll("^\"", "");
		result = result.replaceAll("\"$", "");
		return result;
	}

	/**
	 * Get game card list.
	 *
	 * @return game card list
	 * @throws IOException
	 * @throws JSONException
	 */
	public List<GameCard> getGamecardList() throws IOException, JSONException {
		String response = getGamecardListString();
		List<GameCard> list = new ArrayList<GameCard>();
		// The reply must be a top-level JSON array; an object or any other text makes the
		// JSONArray constructor throw JSONException.
		JSONArray ja = new JSONArray(response);
		for (int i=0; i<ja.length(); i++) {
			JSONObject jo = ja.optJSONObject(i);
			String id = jo.optString("storedCardId");
			String name = jo.optString("storedCardName");
			// Any case of "y" marks the card as available; a missing status reads as "" and gives
			// false.
			boolean status = jo.optString("status").equalsIgnoreCase("y");
			String statusDes = jo.optString("status_desc");
			list.add(new GameCard(id, name, status, statusDes));
		}
		return list;
	}
	
	/**
	 * Get String type card list.
	 *
	 * @return game card list
	 * @throws IOException
	 */
	public String getGamecardListString() throws IOException {
		// Path segments are joined with "*": for game id "g1", platform "p", operator "o" and pgid
		// "42" the URL ends in "g1*p*o*42".
		String url = host
				+ config.getProperty("PATH_GAMECARD_LIST")
				+ Device.getGameId()
				+ "*" + config.getProperty("publishingPlatform")
				+ "*" + Device.getSimOperator()
				+ "*" + LoginInfo.getPgid();
		String response = get(url);
		return response;
	}

	/**
	 * Get product list.
	 *
	 * @param serverId
	 * @param gameRoleId
	 * @return product list
	 * @throws IOException
	 * @throws JSONException
	 */
	public List<Product> getProductList(String serverId, String gameRoleId) throws IOException, JSONException{
		String response = getProductListString(serverId, gameRoleId);
		List<Product> list = new ArrayList<Product>();
		JSONArray ja = new JSONArray(response);
		for (int i=0; i<ja.length(); i++) {
			JSONObject jo = ja.optJSONObject(i);
			String productNo = jo.optString("productNo");
			String productName = jo.optString("productName");
			String productDes = jo.optString("productDes");
			// Only an exact upper-case "Y" marks a product as allowed, unlike the case-insensitive
			// status test used for cards and payments.
			boolean allowed = jo.optString("allowed").equals("Y")?true:false;
			String unAllowedMsg = jo.optString("UnAllowedMsg");
			list.add(new Product(productNo, productName, productDes, allowed, unAllowedMsg));
		}
		return list;
	}
	
	/**
	 * Get String type product list.
	 *
	 * @param serverId
	 * @param gameRoleId
	 * @return product list
	 * @throws IOException
	 */
	public String getProductListString(String serverId, String gameRoleId) throws IOException{
		// Same "*" joining as the card list, but with game id, server id and role id only.
		String url = host
				+ config.getProperty("PATH_PRODUCT_LIST")
				+ Device.getGameId()
				+ "*" + serverId
				+ "*" + gameRoleId;
		String response = get(url);
		return response;
	}
	
	/**
	 * Get third party payment way list.
	 *
	 * @param productNo
	 * @return payment way list
	 * @throws IOException
	 * @throws JSONException
	 */
	public List<Payment> getPaymentList(String productNo) throws IOException, JSONException {
		// Parses the reply the same way as getGamecardList, reading paywayId and paywayName
		// instead of the card fields.
		String response = getPaymentListString(productNo);
		List<Payment> list = new ArrayList<Payment>();
		JSONArray ja = new JSONArray(response);
		for (int i=0; i<ja.length(); i++) {
			JSONObject jo = ja.optJSONObject(i);
			String id = jo.optString("paywayId");
			String name = jo.optString("paywayName");
			boolean status = jo.optString("status").equalsIgnoreCase("y");
			String statusDes = jo.optString("status_desc");
			list.add(new Payment(id, name, status, statusDes));
		}
		return list;
	}
	
	/**
	 * Get String type third party payment way list.
	 *
	 * @param productNo
	 * @return payment way list
	 * @throws IOException
	 */
	public String getPaymentListString(String productNo) throws IOException {
		// Five "*"-separated segments: game id, product number, publishing platform, SIM operator
		// and pgid.
		String url = host
				+ config.getProperty("PATH_PAYMENT_LIST")
				+ Device.getGameId()
				+ "*" + productNo
				+ "*" + config.getProperty("publishingPlatform")
				+ "*" + Device.getSimOperator()
				+ "*" + LoginInfo.getPgid();
		String response = get(url);
		return response;
	}
	
	/**
	 * Get order id.
	 *
	 * @param productNo
	 * @param serverId
	 * @param gameRoleId
	 * @return getGoogleOrderNo() response
	 * @throws JSONException
	 * @throws IOException
	 */
	public JSONObject getGoogleOrderNo(String productNo, String serverId, String gameRoleId) throws JSONException, IOException {
		// Unlike the form-encoded login calls, this request is a JSON body with no verify code.
		JSONObject jo = new JSONObject();
		jo.put("productNo", productNo);
		jo.put("gameId", Device.getGameId());
		jo.put("serverId", serverId);
		jo.put("gameRoleId", gameRoleId);
		jo.put("gid", LoginInfo.getPgid());
		jo.put("gmail", Device.getEmail());
		Log.i(Sdk.SDK_TAG, "getGoogleOrderNo() request:" + jo);
		// The object is serialized once here; changes made to jo after this line would not be
		// sent.
		RequestBody requestBody = RequestBody.create(jsonType, jo.toString());
		String response = post(host + config.getProperty("PATH_GOOGLE_PRELOG"), requestBody);
		Log.i(Sdk.SDK_TAG, "getGoogleOrderNo() response:" + response);
		return new JSONObject(response);
	}
	
	/**
	 * Upload receipt to MyPlay server.
	 *
	 * @param signedData
	 * @param signature
	 * @return uploadReceipt() response
	 * @throws IOException
	 * @throws JSONException
	 */
	public String uploadReceipt(String signedData, String signature) throws IOException, JSONException {
		// Sends the signed data and signature exactly as the caller supplied them, along with the
		// game id.
		JSONObject jo = new JSONObject();
		jo.put("gameId", Device.getGameId());
		jo.put("signedData", signedData);
		jo.put("signature", signature);
		Log.d(Sdk.SDK_TAG, "uploadReceipt() request:" + jo);
		RequestBody requestBody = RequestBody.create(jsonType, jo.toString());
		String response = post(host + config.getProperty("PATH_GOOGLE_DEAL_NEW"), requestBody);
		Log.d(Sdk.SDK_TAG, "uploadReceipt() response:" + response);
		// Returns the raw reply text without parsing it, so the caller decides how to read it.
		return response;
	}
	
	/**
	 * Upload receipt to MyPlay server.
	 *
	 * @param jo
	 * @return uploadMatchReceipt() response
	 * @throws IOException
	 */
	public String uploadMatchReceipt(JSONObject jo) throws IOException {
		// The caller's object is posted unchanged, so the caller owns every field and its format.
		Log.d(Sdk.SDK_TAG, "uploadMatchReceipt() request:" + jo);
		RequestBody requestBody = RequestBody.create(jsonType, jo.toString());
		String response = post(host + config.getProperty("PATH_MATCH_DEAL"), requestBody);
		Log.d(Sdk.SDK_TAG, "uploadMatchReceipt() response:" + response);
		return response;
	}
	
	/**
	 * Get MemberCenter URL with parameters.
	 *
	 * @return MemberCenter URL with parameters.
	 */
	public String getUrlToMemberCenter() {
		// Builds a URL string without sending anything; the password and device identifiers go
		// into the query string as-is, with no encoding.
		StringBuilder sb = new StringBuilder();
		sb.append(host);
		sb.append(config.getProperty("PATH_MEMBER_CENTER"));
		sb.append("?PGID="+LoginInfo.getPgid());
		sb.append("&PWD="+LoginInfo.getPassword());
		sb.append("&GAMEID="+Device.getGameId());
		sb.append("&DEVICEID="+Device.getDeviceId());
		sb.append("&isJbRoot="+Device.isRoot());
		sb.append("&versionCode="+Device.getAppVersionCode());
		sb.append("&phoneModel="+Device.getDeviceModel());
		sb.append("&osVersion="+Device.getOsVersion());
		
		sb.append("&imei="+Device.getImei());
		sb.append("&androidId="+Device.getAndroidId());
		sb.append("&macAddress="+Device.getMacAddress());
		sb.append("&email="+Device.getEmail());
		return sb.toString();
	}
	
	/**
	 * Get MemberBundling URL with parameters.
	 * 
	 * @return MemberBundling URL with parameters.
	 */
	public String getUrlToMemberBundling() {
		// Builds the same URL as getUrlToMemberCenter from the same PATH_MEMBER_CENTER property;
		// only the trailing ACT parameter differs.
		StringBuilder sb = new StringBuilder();
		sb.append(host);
		sb.append(config.getProperty("PATH_MEMBER_CENTER"));
		sb.append("?PGID="+LoginInfo.getPgid());
		sb.append("&PWD="+LoginInfo.getPassword());
		sb.append("&GAMEID="+Device.getGameId());
		sb.append("&DEVICEID="+Device.getDeviceId());
		sb.append("&isJbRoot="+Device.isRoot());
		sb.append("&versionCode="+Device.getAppVersionCode());
		sb.append("&phoneModel="+Device.getDeviceModel());
		sb.append("&osVersion="+Device.getOsVersion());

		sb.append("&imei="+Device.getImei());
		sb.append("&androidId="+Device.getAndroidId());
		sb.append("&macAddress="+Device.getMacAddress());
		sb.append("&email="+Device.getEmail());
		// 這個ACT代表真正要做的事情為：只綁定
		sb.append("&ACT=bundleOnly");
		return sb.toString();
	}

	/**
	 * Get InGameLogin URL with parameters.
	 *
	 * @param server_id
	 * @param role_id
	 *
	 * @return InGameLogin URL with parameters.
	 */
	private StringBuilder getUrlToInGameLogin(String server_id, String role_id) {

		// Uses the default-time-zone timestamp, which is also sent as the time parameter so the
		// server can rebuild the pattern.
		String time = getTimeString();
		// This pattern has no device id, unlike the login patterns: "myplay1_" + pgid + "_" +
		// gameId + "_" + time + "_" + privateKey.
		String pattern = "myplay1_" + LoginInfo.getPgid() + "_" + Device.getGameId() + "_" + time + "_" + privateKey;

		StringBuilder sb = new StringBuilder()
				.append(host)
				.append(config.getProperty("PATH_INGAME_LOGIN"))
				.append("?gid=" + LoginInfo.getPgid())
				.append("&gameid=" + Device.getGameId())
				.append("&verify=" + getVerifyCode(pattern))
				.append("&server_id=" + server_id)
				.append("&role_id=" + role_id)
				.append("&time=" + time);
		// Returns the builder rather than a String so each public page method can append its own
		// type and extra parameters.
		return sb;
	}
	/**
	 * Get Help Page URL with parameters.
	 *
	 * @param server_id
	 * @param role_id
	 *
	 * @return Help Page URL with parameters.
	 */
	public String getUrlToHelpPage(String server_id, String role_id) {
		// Help page: the shared signed in-game URL plus type=fwdAppCs.
		StringBuilder sb = getUrlToInGameLogin(server_id, role_id);
		sb.append("&type=fwdAppCs");

		return sb.toString();
	}

	/**
	 * Get Community URL with parameters.
	 *
	 * @param server_id
	 * @param role_id
	 * @param invitationCode
	 *
	 * @return Community URL with parameters.
	 */
	public String getUrlToCommunityPage(String server_id, String role_id, String invitationCode) {
		// Community page: adds type=dirCommunity and the invitation code unencoded, so a null code
		// appears as "null".
		StringBuilder sb = getUrlToInGameLogin(server_id, role_id);
		sb.append("&type=dirCommunity").append("&invitationCode=" + invitationCode);

		return sb.toString();
	}

	/**
	 * Get Game Account Switch Page URL with parameters.
	 *
	 * @param server_id
	 * @param role_id
	 *
	 * @return Game Account Switch Page URL with parameters.
	 */
	public String getUrlToAccountSwitchPage(String server_id, String role_id) {
		// Account-switch page: the signed in-game URL plus type=fwdLineAcctSwitch.
		StringBuilder sb = getUrlToInGameLogin(server_id, role_id);
		sb.append("&type=fwdLineAcctSwitch");

		return sb.toString();
	}

	/**
	 * show Game App promotion URL.
	 *
	 * @param server_id
	 * @param role_id
	 *
	 * @return Game App promotion URL with parameters.
	 */

	public String getUrlToAppPromote(String server_id, String role_id) {
		// Promotion page: sequence fixed at 1 and the advertising id appended.
		StringBuilder sb = getUrlToInGameLogin(server_id, role_id)
				.append("&type=dirAppPromote")
				.append("&SEQ=1")
				.append("&ADID=" + Device.getAdvertisingId());
		return sb.toString();
	}

	/**
	 * show Game Fun App promotion URL.
	 *
	 * @param server_id
	 * @param role_id
	 * @param SEQ
	 *
	 * @return Game App promotion URL with parameters.
	 */

	public String getUrlToButtonMapping(String SEQ, String server_id, String role_id) throws IOException, JSONException {
		// Like getUrlToAppPromote but with type=FUDON and a caller-chosen SEQ, plus OS and app
		// version.
		StringBuilder sb = getUrlToInGameLogin(server_id, role_id)
					.append("&type=FUDON")
					.append("&SEQ=" + SEQ)
					.append("&OS=" + Device.getOsName())
					.append("&VERSION=" + Device.getAppVersionCode())
					.append("&LANG=" + Locale.getDefault())
					.append("&ADID=" + Device.getAdvertisingId());

			return sb.toString();
	}


	/**
	 * Get GuestSwitching URL with parameters.
	 *
	 * @return GuestSwitching URL with parameters.
	 */
	public String getUrlToGuestSwitchingPage() {
		// Only the game id is sent; no login or signature parameters are added.
		StringBuilder sb = new StringBuilder();
		sb.append(host);
		sb.append(config.getProperty("PATH_GUEST_SWITCHING"));
		sb.append("?game_id="+Device.getGameId());
		return sb.toString();
	}

	/**
	 * Get GuestBundling URL with parameters.
	 *
	 * @return GuestBundling URL with parameters.
	 */
	public String getUrlToGuestBundlingPage() {
		// Same layout as the guest-switching URL, with the PATH_GUEST_BUNDLING path.
		StringBuilder sb = new StringBuilder();
		sb.append(host);
		sb.append(config.getProperty("PATH_GUEST_BUNDLING"));
		sb.append("?game_id="+Device.getGameId());
		return sb.toString();
	}

	/**
	 * Get IPS URL with parameters.
	 *
	 * @param productNo
	 * @param paywayId
	 * @param serverId
	 * @param gameRoleId
	 * @return IPS URL with parameters.
	 */
	public String getUrlToIpsPage(String productNo, String paywayId, String serverId, String gameRoleId) {
		// Unsigned URL: every value is appended unencoded in this fixed order.
		StringBuilder sb = new StringBuilder();
		sb.append(host);
		sb.append(config.getProperty("PATH_IPS"));
		sb.append("?gid="+LoginInfo.getPgid());
		sb.append("&gameId="+Device.getGameId());
		sb.append("&serverId="+serverId);
		sb.append("&gameRoleId="+gameRoleId);
		sb.append("&productNo="+productNo);
		sb.append("&paywayId="+paywayId);
		return sb.toString();
	}
	
	/**
	 * Get GameCard URL with parameters.
	 *
	 * @param gamecardId
	 * @param serverId
	 * @param gameRoleId
	 * @return GameCard URL with parameters.
	 */
	public String getUrlToGameCardPage(String gamecardId, String serverId, String gameRoleId) {
		StringBuilder sb = new StringBuilder();
		sb.append(host);
		sb.append(config.getProperty("PATH_GAMECARD"));
		sb.append("?gid="+LoginInfo.getPgid());
		sb.append("&gameId="+Device.getGameId());
		sb.append("&serverId="+serverId);
		sb.append("&gameRoleId="+gameRoleId);
		// The card id is sent under the paywayId key, so the page reads it in the same slot as
		// getUrlToIpsPage's payway id.
		sb.append("&paywayId="+gamecardId);
		return sb.toString();
	}
	
	/**
	 * The host may be changed after getGameEnv() request.
	 * 
	 * @return current host
	 */
	public String getHost() {
		// Returns null until init receives the matching return code, so callers building their own
		// URLs should check for it.
		return this.host;
	}

	/**
	 * getButtonbar （起動ボタン情報取得）
	 *
	 * @return getButtonbar() response
	 * @throws IOException
	 * @throws JSONException
	 */
	public JSONObject getButtonbar() throws IOException, JSONException {

		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		// Unlike getTimeString, this timestamp is formatted in GMT, so it can differ from the
		// in-game URLs' local time by the device's UTC offset.
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		final String time = dateFormat.format(new Date());

		// Same layout as the in-game login pattern; the GMT time here must equal the TIME field
		// below for the verify code to match.
		final String pattern = "myplay1_" + LoginInfo.getPgid() + "_" + Device.getGameId() + "_" + time + "_" + privateKey;

		// put returns the same JSONObject, so the calls chain; put throws JSONException if a value
		// is an unsupported number such as NaN.
		JSONObject builder = new JSONObject()
				.put("GAME_ID", Device.getGameId())
				.put("OS", Device.getOsName())
				.put("VERSION", Device.getAppVersionCode())
				.put("LANG", Locale.getDefault())
				.put("PGID", LoginInfo.getPgid())
				.put("ADID", Device.getAdvertisingId())
				.put("TIME", time)
				.put("VERIFY_CODE", getVerifyCode(pattern));

		Log.i(Sdk.SDK_TAG, "getButtonbar() request:" + builder);
		final RequestBody requestBody = RequestBody.create(jsonType, builder.toString());
		// The JSON reply is parsed directly, with no garbage trimming.
		final String response = post(host + config.getProperty("PATH_BUTTON_BAR_INFO"), requestBody);
		Log.i(Sdk.SDK_TAG, "getButtonbar() response:" + response);
		return new JSONObject(response);
	}

}
