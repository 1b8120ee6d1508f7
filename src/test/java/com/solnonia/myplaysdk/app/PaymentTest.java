/*
 * Drives AndroidClass.Pay as the game calls it, through the SDK's payment choice dialogs, the pay
 * pages' dealStatus callback, the platform's lists and Google Play purchase delivery via
 * PlayBillingService. Before each test the static AndroidClass.paymentHandler is swapped by
 * reflection for a main-looper Handler that records each message's what in deals, and it is
 * restored afterward. Tests expect 4 after a paid deal and 5 after a failed one. start runs
 * InitSdk and a login, bound or not, and alert, choose, page and dealStatus wait for dialogs and
 * act on them as a user or page would.
 */
package com.solnonia.myplaysdk.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.PlayBillingService;
import com.obbenex.warcraft.AndroidClass;
import com.obbenex.warcraft.GameFixture;
import com.solnonia.myplaysdk.business.LoginInfo;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.PlatformServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AndroidClass.Pay() as the game calls it, the lists, Google purchase delivery. */
public class PaymentTest extends GameFixture {
    /**
     * Package name given to PlayBillingService when setting up and querying purchases.
     */
    static final String PKG = "com.dortavan.g018a.prod";
    /**
     * Written by the handler and read by Await's callables on another thread, so it is
     * copy-on-write.
     */
    final List<Integer> deals = new CopyOnWriteArrayList<Integer>();
    Handler original;

    /** The game's payment handler, swapped for one that records; SDK init sets it as it sets the game's. */
    @Before
    public void record() throws Exception {
        // Messages are delivered only when the main looper runs.
        original = swap(new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                deals.add(msg.what);
            }
        });
    }

    @After
    public void restore() throws Exception {
        swap(original);
    }

    static Handler swap(Handler handler) throws Exception {
        Field field = AndroidClass.class.getDeclaredField("paymentHandler");
        field.setAccessible(true);
        // Static field, hence null as the target; the old value is returned so restore can put it
        // back.
        Handler old = (Handler) field.get(null);
        field.set(null, handler);
        return old;
    }

    void start(boolean bound) throws Exception {
        InitSdk();
        login(platform, bound);
    }

    /** getGid as a login does it; with bound, the platform marks the account bound and it logs in again. */
    public static void login(PlatformServer platform, boolean bound) {
        // The first getGid logs in. With bound, the platform marks that gid, and the second getGid
        // picks up the bound state.
        Sdk.getInstance().getGid();
        if (bound) {
            platform.setBundling(LoginInfo.getPgid(), true);
            Sdk.getInstance().getGid();
        }
    }

    static void pay(String goodsId) {
        // Clears the pushed arguments, then pushes "150" and the goods id in that order before
        // Pay.
        AndroidClass.Clear();
        AndroidClass.Push("150");
        AndroidClass.Push(goodsId);
        AndroidClass.Pay();
    }

    /** Waits for an alert with this message. */
    public static void alert(final String message) throws Exception {
        assertTrue(message, Await(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                // Matches only a dialog still showing with exactly this message.
                return d != null && d.isShowing() && message.equals(shadowOf(d).getMessage().toString());
            }
        }));
    }

    /** Waits for a list dialog with these items, then picks one. */
    public static void choose(final String items, int pick) throws Exception {
        assertTrue(items, Await(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                if (d == null || !d.isShowing() || d.getListView() == null) {
                    return false;
                }
                String text = "";
                // Joins the list items with commas. For example, two items give "Google Play,信用卡".
                for (int i = 0; i < d.getListView().getAdapter().getCount(); i++) {
                    text += (i > 0 ? "," : "") + d.getListView().getAdapter().getItem(i);
                }
                return items.equals(text);
            }
        }));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(pick);
    }

    /** The page dialog's web view after it loaded a URL with this path. */
    public static WebView page(String path) throws Exception {
        // Idles first so the dialog's pending page load has run.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        // The web view is taken as the first child of the content's first child.
        WebView web = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        // The loaded URL is the failure message, so a mismatch shows it.
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains(path));
        return web;
    }

    /** The page calls dealStatus(code, text) on its AndroidFunction interface. */
    public static void dealStatus(WebView web, String code, String text) throws Exception {
        Object js = shadowOf(web).getJavascriptInterface("AndroidFunction");
        Method m = js.getClass().getMethod("dealStatus", String.class, String.class);
        m.setAccessible(true);
        m.invoke(js, code, text);
        shadowOf(Looper.getMainLooper()).idle();
        // The page's status text is expected to appear as a toast.
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    List<String> owned() throws Exception {
        return IInAppBillingService.Stub.asInterface(new PlayBillingService().onBind(null))
                .getPurchases(3, PKG, "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST");
    }

    @Test
    public void paysOnTheIpsPage() throws Exception {
        start(true);
        pay("g018a.gem330");
        // gem330 offers two ways; index 1 picks the second, which leads to the IPS page.
        choose("Google Play,信用卡", 1);
        WebView web = page("/myplay1/pay/ips?gid=" + LoginInfo.getPgid());
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("&productNo=g018a.gem330&paywayId=IPS_CC"));
        dealStatus(web, "000", "付款成功");
        assertEquals("[4]", deals.toString());
    }

    @Test
    public void notBoundOpensBundling() throws Exception {
        start(false);
        pay("g018a.gem60");
        // An account that is not bound gets the member center with ACT=bundleOnly instead of a
        // payment.
        assertTrue(shadowOf(page("/myplay1/member/center?PGID=")).getLastLoadedUrl().endsWith("&ACT=bundleOnly"));
    }

    @Test
    public void gameCardsAndPaymentWays() throws Exception {
        start(true);
        pay("PINCARD");
        choose("MyCard 點數卡,GASH 點數卡", 1);
        // The second card is under maintenance, so only an alert shows and no card page opens.
        alert("GASH 系統維護中，請改用其他點數卡");
        assertTrue("no card page", ShadowDialog.getLatestDialog() instanceof AlertDialog);
        pay("PINCARD");
        choose("MyCard 點數卡,GASH 點數卡", 0);
        // A failing status code on the card page records deal 5.
        dealStatus(page("/myplay1/pay/gamecard?gid=" + LoginInfo.getPgid()), "999", "卡號錯誤");
        assertEquals("[5]", deals.toString());

        pay("g018a.gem1080");
        // gem1080 offers two ways, and the second is under maintenance.
        choose("信用卡,ATM 轉帳", 1);
        alert("ATM 轉帳維護中，請改用信用卡");
    }

    @Test
    public void googleBillingAnswersUnpaid() throws Exception {
        start(true);
        pay("g018a.gem60");
        // gem60 goes straight to Google billing with no choice and gets error code 3.
        alert("錯誤代碼：3");
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        pay("g018a.gem330");
        choose("Google Play,信用卡", 0);
        alert("錯誤代碼：3");
        // Index 1 is the second order, so the first attempt is expected to have placed one too.
        assertEquals("g018a.gem330", platform.orders().get(1).get("productNo"));
        assertEquals(LoginInfo.getPgid(), platform.orders().get(1).get("gid"));
    }

    @Test
    public void alipayInstallPays() throws Exception {
        start(true);
        AndroidClass.Clear();
        AndroidClass.Push("150");
        AndroidClass.Push("g018a.gem1080");
        // The goods are pushed without calling Pay, and a package-added broadcast is expected to
        // bring up the payment choice.
        game.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.alipay.android.app")));
        choose("信用卡,ATM 轉帳", 0);
        page("&productNo=g018a.gem1080&paywayId=IPS_CC");
    }

    @Test
    public void listsFromThePlatform() throws Exception {
        start(false);
        Sdk sdk = Sdk.getInstance();
        assertEquals("g018a.monthcard", new JSONArray(sdk.getProductList("1", "r1")).getJSONObject(3).get("productNo"));
        assertEquals("IPS_ATM", new JSONArray(sdk.getPaymentList("g018a.gem1080")).getJSONObject(1).get("paywayId"));
        assertEquals("GASH", new JSONArray(sdk.getGameCardList()).getJSONObject(1).get("storedCardId"));
    }

    @Test
    public void deliversPurchaseOnConnect() throws Exception {
        // A purchase already owned before login is expected to be consumed and delivered once
        // billing connects.
        PlayBillingService.setPurchase(PKG, "g018a.gem60", "tok1");
        start(false);
        assertTrue(Await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return owned().isEmpty() && deals.size() == 1;
            }
        }));
        assertEquals("[4]", deals.toString());
        // The platform's receipt records a result of "-100".
        assertEquals("-100", platform.receipts().get(0).get("result"));
    }

    @Test
    public void deliversNewPurchaseOnResult() throws Exception {
        start(false);
        String data = PlayBillingService.setPurchase(PKG, "g018a.gem330", "tok2");
        // Request code 1 and RESULT_OK (-1) with purchase data and signature, as the billing flow
        // returns them.
        AndroidClass.ActivityResult(1, -1, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "sig"));
        assertTrue(Await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return owned().isEmpty() && deals.size() == 1;
            }
        }));
        assertEquals("[4]", deals.toString());
        // The purchase data is sent as signedData.
        assertEquals(data, platform.receipts().get(0).get("signedData"));

        // Response code 7 gives the alert shown next and records deal 5.
        AndroidClass.ActivityResult(1, -1, new Intent().putExtra("RESPONSE_CODE", 7));
        alert("因先前網路異常，查無此商品購買記錄，請重新登入google帳號同步資料，然後重啟遊戲進行補點");
        assertEquals("[4, 5]", deals.toString());
    }

    @Test
    public void paymentHandlerSetBeforeInitEnds() throws Exception {
        Sdk sdk = Sdk.getInstance();
        sdk.initAsync(game, "", new Handler());
        // swap puts the original back into AndroidClass and hands the recorder to the SDK, so only
        // the SDK can deliver to deals.
        sdk.setPaymentHandler(swap(original));
        sdk.onDestroy();
        final boolean[] init = {false};
        sdk.initAsync(game, "key", new Handler(Looper.getMainLooper(), m -> init[0] = true));
        assertTrue(Await(() -> init[0]));
        // Response code 6 must reach the handler that was set before init finished.
        sdk.onActivityResult(1, -1, new Intent().putExtra("RESPONSE_CODE", 6));
        assertTrue(Await(() -> deals.size() == 1));
    }
}
