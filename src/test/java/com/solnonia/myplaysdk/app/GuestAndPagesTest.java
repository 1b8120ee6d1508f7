/*
 * Exercises the SDK's web-page dialogs on top of GameFixture, which supplies game, platform,
 * InitSdk and Await. view reads the latest dialog's private webview field by reflection, and
 * loginResult calls the page's AndroidFunction interface the way the page's JavaScript would.
 * Tests then check LoginInfo, the URLs loaded, the intents started and what the platform recorded.
 * All but one test call InitSdk before opening a page; guestDialogsWithoutInitGiveTheAlert checks
 * what happens without it.
 */
package com.solnonia.myplaysdk.app;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.webkit.WebView;

import com.obbenex.warcraft.GameFixture;
import com.solnonia.myplaysdk.business.Device;
import com.solnonia.myplaysdk.business.LoginInfo;
import com.solnonia.myplaysdk.service.MyplayService;
import com.solnonia.myplaysdk.ui.WebViewDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Guest dialogs, member/promotion/account pages, LINE login. */
public class GuestAndPagesTest extends GameFixture {
    Sdk sdk;

    @Before
    public void sdk() {
        // The same singleton across tests, fetched before each one.
        sdk = Sdk.getInstance();
    }

    static ShadowWebView page() throws Exception {
        return shadowOf(view());
    }

    static WebView view() throws Exception {
        // Field.get throws IllegalArgumentException when the latest dialog is not a WebViewDialog.
        Field f = WebViewDialog.class.getDeclaredField("webview");
        f.setAccessible(true);
        return (WebView) f.get(ShadowDialog.getLatestDialog());
    }

    /** The page's AndroidFunction.loginResultNew(isBundling, gid, success, password). */
    static void loginResult(ShadowWebView page, String... args) throws Exception {
        Object js = page.getJavascriptInterface("AndroidFunction");
        Method m = js.getClass().getMethod("loginResultNew", String.class, String.class, String.class, String.class);
        // Lets the call go through even when the interface's class is not public.
        m.setAccessible(true);
        // The cast passes args as the argument array itself, one String per parameter.
        m.invoke(js, (Object[]) args);
    }

    @Test
    public void guestBundlingDialogTakesTheGuestAccount() throws Exception {
        InitSdk();
        LoginInfo.setPgid("10000009");
        sdk.showGuestBundlingDialog();
        ShadowWebView page = page();
        assertEquals(platform.host() + "/myplay1/member/guestBundling?game_id=G018A", page.getLastLoadedUrl());
        // Finishing the page is expected to inject insertAccountNew with the game id, the device
        // id, the platform, the guest gid and 'false'.
        page.getWebViewClient().onPageFinished(view(), page.getLastLoadedUrl());
        assertEquals("javascript:insertAccountNew('G018A', '" + Device.getDeviceId() + "', 'Android', '10000009', 'false')",
                page.getLastLoadedUrl());
        // Arguments are isBundling, gid, success and password; afterward LoginInfo holds the new
        // account and the dialog is closed.
        loginResult(page, "true", "10000042", "true", "pw42");
        assertEquals("10000042", LoginInfo.getPgid());
        assertEquals("pw42", LoginInfo.getPassword());
        assertTrue(LoginInfo.isBundling());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void guestSwitchingUploadsTypeTwoOnlyWithAPassword() throws Exception {
        InitSdk();
        sdk.showGuestSwitchingDialog();
        ShadowWebView page = page();
        assertEquals(platform.host() + "/myplay1/member/guestSwitching?game_id=G018A", page.getLastLoadedUrl());
        // success "false" leaves the gid empty and not bundled, but still closes the dialog.
        loginResult(page, "true", "10000077", "false", "");
        assertEquals("", LoginInfo.getPgid());
        assertFalse(LoginInfo.isBundling());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        sdk.showGuestSwitchingDialog();
        loginResult(page(), "false", "10000077", "true", "pw77");
        assertEquals("pw77", LoginInfo.getPassword());
        // The upload runs in the background, so the test waits for the platform to record it.
        Await(() -> !platform.loginInfos().isEmpty());
        assertEquals("2", platform.loginInfos().get(0).get("type"));
        assertEquals("10000077", platform.loginInfos().get(0).get("gid"));
    }

    @Test
    public void guestDialogsWithoutInitGiveTheAlert() throws Exception {
        // Init with an empty key is expected to fail, so the guest dialogs give the -802 alert.
        sdk.initAsync(game, "", new Handler());
        sdk.showGuestBundlingDialog();
        Await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("-802.sdk初始化異常，請檢查網路狀態", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Cleared so the next Await sees only a new alert.
        ShadowAlertDialog.reset();
        sdk.showGuestSwitchingDialog();
        Await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The switching dialog must not open a page either.
        assertFalse(ShadowDialog.getLatestDialog() instanceof WebViewDialog);
    }

    @Test
    public void memberPromotionAndAccountPagesOpenTheirUrls() throws Exception {
        InitSdk();
        String host = platform.host();
        sdk.showMemberCenter();
        assertTrue(page().getLastLoadedUrl().startsWith(host + "/myplay1/member/center?PGID="));
        sdk.showMemberBundling();
        assertTrue(page().getLastLoadedUrl().matches(host + "/myplay1/member/center\\?PGID=.*&ACT=bundleOnly"));
        sdk.showAppPromotePage("S1", "R1");
        assertTrue(page().getLastLoadedUrl().matches(host + "/myplay1/member/inGameLogin\\?gid=.*&server_id=S1&role_id=R1&.*type=dirAppPromote.*"));
        sdk.showAccountSwitchPage("S1", "R1");
        // Account switching opens an external VIEW intent, not a page dialog.
        Intent browser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().matches(host + "/myplay1/member/inGameLogin\\?.*&server_id=S1&role_id=R1&.*type=fwdLineAcctSwitch"));
    }

    @Test
    public void forcedUpdateShowsTheUpdateDialogInsteadOfTheMemberPage() throws Exception {
        // The third argument true marks the update as forced.
        platform.setUpdate("http://127.0.0.1/new.apk", "請更新", true);
        InitSdk();
        Await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        Dialog update = ShadowAlertDialog.getLatestAlertDialog();
        update.dismiss();
        sdk.showMemberCenter();
        // No new dialog opens; the dismissed update dialog is shown again.
        assertSame(update, ShadowDialog.getLatestDialog());
        assertTrue(update.isShowing());
    }

    @Test
    public void lineLoginGivesATokenThenTheUsersGid() throws Exception {
        platform.setPrivateKey("YOUR_PRIVATE_KEY");
        InitSdk();
        MyplayService mps = MyplayService.getInstance();
        // A token is fetched first and then used for the gid, and the first login returns "-100".
        JSONObject login = mps.getCorunningPgid("U7", "pw", mps.getCorunningToken("U7").getString("TOKEN"), "Ann");
        assertEquals("-100", login.getString("RETURN_CODE"));
        String again = mps.getCorunningPgid("U7", "pw", mps.getCorunningToken("U7").getString("TOKEN"), "Ann").getString("PGID");
        // A second login for the same user returns the same gid.
        assertEquals(login.getString("PGID"), again);
    }

    @Test
    public void intentLinkOpensOnlyBrowsableApps() throws Exception {
        InitSdk();
        sdk.showMemberCenter();
        page().getWebViewClient().shouldOverrideUrlLoading(view(),
                "intent://msg/text/hi#Intent;scheme=line;package=jp.naver.line.android;end");
        assertTrue(shadowOf(game).getNextStartedActivity().hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void linkThatNoAppHandlesIsDropped() throws Exception {
        InitSdk();
        sdk.showMemberCenter();
        // Makes Robolectric throw ActivityNotFoundException for an intent that no activity
        // resolves.
        shadowOf(game.getApplication()).checkActivities(true);
        // The link must be reported as handled without that exception escaping.
        assertTrue(page().getWebViewClient().shouldOverrideUrlLoading(view(), "line://msg/text/hi"));
    }
}
