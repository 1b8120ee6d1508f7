/*
 * Drives AndroidClass's static entry points the way the game's scripts call them, against the
 * running game activity, platform server and billing service that GameFixture sets up. Each test
 * checks what reaches the outside: requests and records on the platform server, dialogs and pages
 * shown, activities and alarms started, and messages logged for Unity or by the bundled libraries.
 * Helpers at the end read that state back. Page and LoginResult act as the login page, Alert and
 * Sent wait for or read the results, and InGame rebuilds the signed in-game URL for comparison.
 */
package com.obbenex.warcraft;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.solnonia.myplaysdk.app.Sdk;
import com.solnonia.myplaysdk.business.Device;
import com.solnonia.myplaysdk.business.LoginInfo;
import com.solnonia.myplaysdk.ui.WebViewDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** AndroidClass's static methods as the game's scripts call them, on the running game. */
public class AndroidClassTest extends GameFixture {
	@After
	public void tearDown() {
		// Disarmed after every test, so the trap armed by the exit tests never catches an exit in
		// a later test.
		ExitTrap.Disarm();
	}

	@Test
	public void InitReachesTheHandlerAndSetsThePaymentHandler() throws Exception {
		InitSdk();
		// The first request the platform server records is the init call, and it names the game.
		assertTrue(platform.requests().get(0).query.contains("game_id=G018A"));
		// The SDK must hold the same payment handler as AndroidClass; it keeps it in a private
		// field, read by reflection.
		assertEquals(AndroidClass.paymentHandler, Field(Sdk.getInstance(), "paymentHandler"));
	}

	@Test
	public void InitShowsUpdateDialogAndAlertsOnEachFailure() throws Exception {
		String apk = platform.host() + "/apk";
		platform.setUpdate(apk, "新版本", false);
		AndroidClass.Init();
		// Init still succeeds while an update is offered; the update dialog's positive button then
		// opens the APK address as an activity's data.
		assertTrue(Await(() -> AndroidClass.m_sdkInitSucceed));
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("更新提示", shadowOf(update).getTitle().toString());
		assertEquals("新版本", shadowOf(update).getMessage().toString());
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work the click posted before the started activity is read.
		shadowOf(game.getMainLooper()).idle();
		assertEquals(apk, shadowOf(game).getNextStartedActivity().getDataString());

		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		AndroidClass.Init();
		// Alert matches only the latest dialog, so each failure below must show a different text
		// from the one before, or the check would pass at once.
		assertTrue(Alert("請檢查網路連線狀態"));
		assertFalse(AndroidClass.m_sdkInitSucceed);
		// The saved network is put back so the later Init calls can reach the server.
		shadowOf(cm).setActiveNetworkInfo(network);

		String key = AndroidClass.m_privateKey;
		AndroidClass.m_privateKey = "";
		try {
			AndroidClass.Init();
			assertTrue(Alert("private key為空"));
		} finally {
			// Restored in finally so a failed assertion cannot leave the static key empty for
			// later steps.
			AndroidClass.m_privateKey = key;
		}

		platform.stop();
		AndroidClass.Init();
		assertTrue(Alert("連線取得GameEnv失敗"));
		// The server is started again so that teardown stops a running server, as in every other
		// test.
		platform.start();
	}

	@Test
	public void LoginSendsCreateUserWithTheFetchedGid() throws Exception {
		InitSdk();
		// An account is created on the platform directly with an empty gid; its pgid and password
		// are what the login page would send back.
		JSONObject account = new JSONObject(Post(platform.path("PATH_GETPGID"), "gameId=G018A&deviceId=web&gid="));
		String gid = account.getString("pgid");
		// The platform is given the same private key the game holds.
		platform.setPrivateKey(AndroidClass.m_privateKey);
		AndroidClass.Login();
		WebView page = Page();
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(platform.host() + platform.path("PATH_MEMBER_CENTER") + "?PGID="));
		// The page's callback with login type "1" carries that account. The SDK then sends Unity a
		// createUser event, which is awaited through the log.
		LoginResult(page, gid, account.getString("pwd"), "1");
		assertTrue(Await(() -> Sent() != null));
		// The token is 32 lowercase letters or digits, and the same token appears in the event's
		// dataJson next to the fetched gid.
		assertTrue(LoginInfo.getLoginToken().matches("[a-z0-9]{32}"));
		assertEquals("UnitySendMessage(Main Camera, OnPlatformMessage, {\"event\":\"createUser\",\"sp\":false,\"imei\":\""
				+ AndroidClass.IMEI() + "\",\"device\":1,\"channelId\":6021,\"dataJson\":{\"token\":\""
				+ LoginInfo.getLoginToken() + "\",\"gid\":\"" + gid + "\"}})", Sent());
	}

	@Test
	public void LoginBeforeInitInitsAgainAndAnUnknownAccountAlerts() throws Exception {
		// A cleared game id plus a failed Init leaves the SDK uninitialised, as after a fresh
		// start.
		Device.setGameId(null); // as in a new process
		platform.stop();
		AndroidClass.Init();
		assertTrue(Alert("連線取得GameEnv失敗"));
		LoginInfo.setPgid("10000007"); // kept from an earlier session
		platform.start();
		// This first Login only runs init again; it keeps the stored pgid and opens no login page.
		AndroidClass.Login();
		assertTrue(Await(() -> AndroidClass.m_sdkInitSucceed));
		assertEquals("10000007", LoginInfo.getPgid());
		assertFalse(ShadowDialog.getLatestDialog() instanceof WebViewDialog);
		AndroidClass.Login();
		// An unknown account with login type "2" gives the error alert, and nothing reaches Unity.
		LoginResult(Page(), "10009999", "wrong", "2");
		assertTrue(Alert("帳號或密碼錯誤"));
		assertNull(Sent());
	}

	@Test
	public void SubmitPlayerDataUploadsLoginInfoType3() throws Exception {
		InitSdk();
		platform.setPrivateKey(AndroidClass.m_privateKey);
		Player();
		// The upload is asynchronous, so the test waits for the platform to record it. type 3 must
		// come with the server and role that Player pushed fourth and first.
		assertTrue(Await(() -> platform.loginInfos().size() == 1));
		Map<String, String> info = platform.loginInfos().get(0);
		assertEquals("3 S3 70001", info.get("type") + " " + info.get("serverId") + " " + info.get("roleId"));
	}

	/** Pay() on the game's thread, which then clears the list: the UI thread still charges the goods asked for. */
	@Test
	public void PayChargesTheGoodsOfItsCall() throws Exception {
		InitSdk();
		// The first getGid gives LoginInfo a pgid. The platform then marks that pgid as bound, and
		// the second getGid runs with it bound.
		Sdk.getInstance().getGid();
		platform.setBundling(LoginInfo.getPgid(), true);
		Sdk.getInstance().getGid();
		// The script thread clears the list right after Pay returns, so the order can carry
		// "g018a.gem60" only if Pay took its goods at the moment it was called.
		Thread script = new Thread(() -> {
			AndroidClass.Clear();
			AndroidClass.Push("60");
			AndroidClass.Push("g018a.gem60");
			AndroidClass.Pay();
			AndroidClass.Clear();
		});
		script.start();
		script.join();
		// The alert with code 3 shows the UI thread finished the flow; by then the platform has
		// already recorded the order with the pushed product.
		assertTrue(Alert("錯誤代碼：3"));
		assertEquals("g018a.gem60", platform.orders().get(0).get("productNo"));
	}

	@Test
	public void MakeOrderBuildsTheOrderOfTheLoginDataUser() throws Exception {
		// No InitSdk here. LoginData takes the user id and then the name, and MakeOrder takes only
		// the amount, so the order comes from list values alone.
		AndroidClass.Clear();
		AndroidClass.Push("70001");
		AndroidClass.Push("Arthas");
		AndroidClass.LoginData();
		AndroidClass.Clear();
		AndroidClass.Push("60");
		JSONObject order = new JSONObject(AndroidClass.MakeOrder());
		// UID is numeric inside CL. Both payee and payer name are the LoginData name, and
		// cardamount and amount both carry 60.
		assertEquals(70001, order.getJSONObject("CL").getInt("UID"));
		JSONObject data = order.getJSONObject("DATA");
		assertEquals("Arthas Arthas 60 60", data.get("payeename") + " " + data.get("payername") + " " + data.get("cardamount") + " " + data.get("amount"));
	}

	@Test
	public void CustomServiceShowsBundlingPageWhenNotBound() throws Exception {
		// The fixture resets bundling to false, so CustomService opens the member-center page in
		// bundle-only mode.
		InitSdk();
		AndroidClass.CustomService();
		String url = shadowOf(Page()).getLastLoadedUrl();
		assertTrue(url.startsWith(platform.host() + platform.path("PATH_MEMBER_CENTER") + "?PGID="));
		assertTrue(url.endsWith("&ACT=bundleOnly"));
	}

	@Test
	public void BoundPagesOpenTheInGameLoginUrl() throws Exception {
		InitSdk();
		// Player supplies server S3 and role 70001, and the bound pgid set next is the one InGame
		// signs. Help uses the same type as customer service, and the invitation code is carried
		// inside the type parameter.
		Player();
		LoginInfo.setPgid("10000001");
		LoginInfo.setBundling(true);
		AndroidClass.CustomService();
		InGame("fwdAppCs");
		AndroidClass.showHelpPage();
		InGame("fwdAppCs");
		AndroidClass.InviteFriends("INV42");
		InGame("dirCommunity&invitationCode=INV42");
	}

	@Test
	public void OpenURLShowsTheUrlInWebViewActivity() throws Exception {
		String url = platform.host() + "/news";
		// OpenURL answers the string "true" and starts WebViewActivity. Building that activity
		// from the same intent shows that it loads the given URL.
		assertEquals("true", AndroidClass.OpenURL(url));
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		assertEquals(url, shadowOf(web.m_WebView).getLastLoadedUrl());
	}

	@Test
	public void DeviceFactsComeFromTheDevice() throws Exception {
		// Emptied so IMEI() next reads the device id set on the telephony manager.
		AndroidClass.m_strOSIMEI = "";
		shadowOf(game.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// 300 << 20 is 314572800 bytes; AvailMemory must report it as "300", in whole mebibytes.
		memory.availMem = 300L << 20;
		shadowOf(game.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
		assertEquals(game.getExternalFilesDir(null).getAbsolutePath() + "/", AndroidClass.DataPath());
		assertEquals("356938035643809", AndroidClass.IMEI());
		assertEquals("300", AndroidClass.AvailMemory());
		assertEquals("206021 TW TW 0", AndroidClass.PlatformID() + " " + AndroidClass.PlatformName() + " "
				+ AndroidClass.Language() + " " + AndroidClass.OSID());
	}

	@Test
	public void LifecycleReachesTheSdkAndResultCode1IsVerified() throws Exception {
		// The engine activity is created before init but started and resumed after it, so its
		// onStart and onResume reach an initialised SDK.
		ActivityController<mssjNativeActivity> engine = Robolectric.buildActivity(mssjNativeActivity.class).create();
		InitSdk();
		engine.start().resume();
		// Request code 1 with RESULT_OK (-1) and response code 7 must produce the
		// missing-purchase-record alert.
		engine.get().onActivityResult(1, -1, new Intent().putExtra("RESPONSE_CODE", 7));
		assertTrue(Alert("因先前網路異常，查無此商品購買記錄，請重新登入google帳號同步資料，然後重啟遊戲進行補點"));
		engine.pause().stop().destroy();
		// Calls lists each library's logged method names in order; the whole lifecycle must reach
		// every library.
		assertEquals("startWithAppId onCreate onStart onResume onPause onStop onDestroy", Calls("Chartboost"));
		assertEquals("activateApp deactivateApp", Calls("AppEventsLogger"));
		assertEquals("setDebugMode init onResume onPause", Calls("UMGameAgent"));
		// Destroying the activity must unbind exactly one service connection.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void ExitGameStopsTheSdkAndFinishes() throws Exception {
		InitSdk();
		// Armed so the exit surfaces as a SecurityException instead of ending the test run; the
		// trap records status 0.
		ExitTrap.Arm();
		try {
			AndroidClass.ExitGame();
			fail("no exit");
		} catch (SecurityException e) {
			assertEquals(Integer.valueOf(0), ExitTrap.m_nLastStatus);
		}
		// After the SDK stops, the library sees only pause, stop and destroy, the SDK reference is
		// cleared, and the game is finishing.
		assertEquals("startWithAppId onCreate onPause onStop onDestroy", Calls("Chartboost"));
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
		assertNull(AndroidClass.m_sdk);
		assertTrue(game.isFinishing());
	}

	@Test
	public void ExitAndRestartSetsTheRestartAlarm() throws Exception {
		ExitTrap.Arm();
		try {
			// Needs no init; the restart alarm is scheduled before the trapped exit.
			AndroidClass.ExitAndRestart();
			fail("no exit");
		} catch (SecurityException e) {
			assertEquals(Integer.valueOf(0), ExitTrap.m_nLastStatus);
		}
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(game.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
		// The restart uses an RTC alarm whose PendingIntent starts mssjProxyActivity as an
		// activity.
		assertEquals(AlarmManager.RTC, alarm.type);
		Intent restart = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(mssjProxyActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue(shadowOf(alarm.operation).isActivityIntent());
	}

	/** ClearPlayerData, PushPlayerData x5 (role, name, level, server, server name), SubmitPlayerData. */
	static void Player() {
		AndroidClass.ClearPlayerData();
		// The order matters: AndroidClass reads these values by position.
		for (String data : new String[] {"70001", "Arthas", "12", "S3", "Server 3"}) {
			AndroidClass.PushPlayerData(data);
		}
		AndroidClass.SubmitPlayerData();
	}

	/** The in-game login URL of the page shown, its verify code made from gid, game, time and key. */
	void InGame(String type) throws Exception {
		String url = shadowOf(Page()).getLastLoadedUrl();
		// The time is the digits between "&time=" and the next "&"; a URL without them is returned
		// whole and fails the comparison below.
		String time = url.replaceAll(".*&time=(\\d+)&.*", "$1");
		byte[] md5 = MessageDigest.getInstance("MD5").digest(("myplay1_10000001_G018A_" + time + "_" + AndroidClass.m_privateKey).getBytes("UTF-8"));
		// The digest is written as 32 hex digits, with leading zeros kept by %032x on a positive
		// BigInteger; characters 5 to 14 are uppercased. A digest starting 0123456789abcdef gives
		// 56789ABCDE.
		String verify = String.format("%032x", new BigInteger(1, md5)).substring(5, 15).toUpperCase();
		// gid, server and role are those set in BoundPagesOpenTheInGameLoginUrl, so this helper
		// fits only that setup.
		assertEquals(platform.host() + platform.path("PATH_INGAME_LOGIN") + "?gid=10000001&gameid=G018A&verify=" + verify
				+ "&server_id=S3&role_id=70001&time=" + time + "&type=" + type, url);
	}

	static WebView Page() throws Exception {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Fails unless the latest dialog is a WebViewDialog that is showing; its WebView is read
		// from the private webview field.
		assertTrue(dialog instanceof WebViewDialog && dialog.isShowing());
		return (WebView) Field(dialog, "webview");
	}

	/** The page's call of AndroidFunction.loginResultNew(pgid, password, loginType). */
	static void LoginResult(WebView page, String... args) throws Exception {
		Object js = shadowOf(page).getJavascriptInterface("AndroidFunction");
		// Found by its exact three-String signature. setAccessible lets the call through when the
		// interface class is not public, and the cast spreads the array into the three arguments.
		Method method = js.getClass().getMethod("loginResultNew", String.class, String.class, String.class);
		method.setAccessible(true);
		method.invoke(js, (Object[]) args);
	}

	static Object Field(Object owner, String name) throws Exception {
		// getDeclaredField sees only fields declared on the object's own class, not inherited
		// ones; an unknown name throws NoSuchFieldException.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	static boolean Alert(String message) throws Exception {
		// Waits up to 10 s for the latest alert to show exactly this message; String.valueOf turns
		// a missing message into "null".
		return Await(() -> {
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			return alert != null && message.equals(String.valueOf(shadowOf(alert).getMessage()));
		});
	}

	/** The message UnityPlayer.UnitySendMessage got, or null. */
	static String Sent() {
		// Returns the first matching entry, so a test that sends several messages sees only the
		// earliest.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			if (item.msg.startsWith("UnitySendMessage(")) {
				return item.msg;
			}
		}
		return null;
	}

	/** The stand-in's calls logged under tag, by name. */
	static String Calls(String tag) {
		StringBuilder calls = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			// Each message is cut at its first "(", so "onResume(x)" becomes "onResume"; with no
			// entries the result is an empty string.
			calls.append(' ').append(item.msg.replaceAll("\\(.*", ""));
		}
		return calls.toString().trim();
	}

	String Post(String path, String form) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(platform.host() + path).openConnection();
		connection.setDoOutput(true);
		connection.getOutputStream().write(form.getBytes("UTF-8"));
		// The \A delimiter makes next() return the whole body as one token; an empty body makes it
		// throw.
		return new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}
}
