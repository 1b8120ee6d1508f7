/*
 * Runs MatchPayment end to end against a CarrierServer and the fixture's platform. payment()
 * starts LoginActivity for result, and the helpers walk it through the SSO button, the phone entry
 * screen and the SMS code screen. The tests then check what CarrierServer recorded, the platform's
 * orders and match deals, the alerts shown and the TWMSession state. Robolectric does not deliver
 * activity results by itself, so each helper builds the next screen from the intent its parent
 * started and hands results back with receiveResult. Setup makes HTTPS trust the server's
 * certificate, and teardown restores the saved JVM-wide defaults.
 */
package com.solnonia.pt.gamecashflow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.obbenex.warcraft.GameFixture;
import com.solnonia.login.EntryPhoneActivity;
import com.solnonia.login.LoginActivity;
import com.solnonia.login.Request;
import com.solnonia.login.Response;
import com.solnonia.login.TWMSession;
import com.solnonia.login.VerifySmsActivity;
import com.solnonia.login.constant.IdentityType;
import com.solnonia.login.constant.RequestBehavior;
import com.solnonia.login.exception.TWMLoginException;
import com.solnonia.login.receiver.SMSReceiver;
import com.solnonia.myplaysdk.business.MatchPayment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import standin.CarrierServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Carrier (match) payment with the carrier login, against the carrier and platform stand-ins. */
public class MatchPaymentTest extends GameFixture {
    static final String PHONE = "0912345678";
    CarrierServer carrier;
    MatchPayment payment;
    SSLSocketFactory tls;
    HostnameVerifier hosts;

    @Before
    public void startCarrier() throws Exception {
        InitSdk();
        // start(0) leaves the port to the system, so the session URL is taken from the server
        // afterwards rather than fixed.
        carrier = new CarrierServer().start(0);
        TWMSession.setServerUrl(carrier.host());
        // The login requests are not staging ones: they reach the stand-in by trusting its certificate.
        tls = HttpsURLConnection.getDefaultSSLSocketFactory();
        hosts = HttpsURLConnection.getDefaultHostnameVerifier();
        // An in-memory key store holding only the server's certificate; loading it with a null
        // stream and password creates it empty.
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("carrier", carrier.certificate());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        // Only the socket factory is replaced. The verifier is saved so
        // paymentLogsInThenPaysUnpaid can check that it was left alone. Both are restored after
        // each test because these defaults are static for the whole JVM.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        payment = new MatchPayment(game);
    }

    @After
    public void stopCarrier() {
        HttpsURLConnection.setDefaultSSLSocketFactory(tls);
        HttpsURLConnection.setDefaultHostnameVerifier(hosts);
        carrier.stop();
    }

    /** The screen the activity started for result, created with the intent it started it with. */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        // getNextStartedActivityForResult takes the intent off the queue, so each call sees a
        // screen once; if nothing was started, reading .intent throws.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Logs in through the carrier SSO stand-in: LoginActivity's first button. */
    ActivityController<EntryPhoneActivity> sso() throws Exception {
        ActivityController<LoginActivity> login = next(game, LoginActivity.class);
        // The click's answer comes back asynchronously, so the test polls until LoginActivity
        // finishes before running down its lifecycle and taking the EntryPhoneActivity it started.
        login.get().findViewById(6).performClick();
        assertTrue(Await(() -> login.get().isFinishing()));
        login.pause().stop().destroy();
        return next(game, EntryPhoneActivity.class);
    }

    /** Ticks the terms box and sends the number; the stand-in sends the code by SMS. */
    static ActivityController<VerifySmsActivity> phone(EntryPhoneActivity entry) throws Exception {
        ((EditText) entry.findViewById(3)).setText(PHONE);
        // Id 3 is the number field, 6 the terms box and 7 the send button, which
        // phoneScreenNeedsTermsAndTenDigits shows is disabled until the box is ticked.
        entry.findViewById(6).performClick();
        entry.findViewById(7).performClick();
        // Peeking leaves the intent queued for next() to take.
        assertTrue(Await(() -> shadowOf(entry).peekNextStartedActivityForResult() != null));
        return next(entry, VerifySmsActivity.class);
    }

    /** The SMS as Android broadcasts it to the app. */
    static void sms(byte[] pdu) throws Exception {
        // A pdus array with one PDU and its 3gpp format, as SMS_RECEIVED_ACTION carries them;
        // idling the main looper then runs the receiver.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(SMSReceiver.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[] {pdu}).putExtra("format", "3gpp"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** From the payment's LoginActivity to the login's end: SSO, phone number, the code the SMS brings. */
    void login() throws Exception {
        ActivityController<EntryPhoneActivity> entry = sso();
        ActivityController<VerifySmsActivity> verify = phone(entry.get());
        // The newest SMS the server recorded carries this login's code, so its PDU is broadcast.
        sms(carrier.sms().get(carrier.sms().size() - 1).pdu());
        assertTrue(Await(() -> verify.get().isFinishing()));
        // Hands the code screen's OK result back to the phone screen, as Android would on return.
        shadowOf(entry.get()).receiveResult(verify.getIntent(), Activity.RESULT_OK, null);
        verify.pause().stop().destroy();
        entry.pause().stop().destroy();
    }

    static String alert() {
        Dialog alert = ShadowDialog.getLatestDialog();
        // Returns null unless the newest dialog is an AlertDialog still showing, so awaitAlert
        // keeps polling past progress dialogs and dismissed alerts.
        return alert instanceof AlertDialog && alert.isShowing()
                ? shadowOf((AlertDialog) alert).getMessage().toString() : null;
    }

    static boolean awaitAlert(String part) throws Exception {
        return Await(() -> alert() != null && alert().contains(part));
    }

    @Test
    public void paymentLogsInThenPaysUnpaid() throws Exception {
        payment.payment("g018a.gem60", "S1", "R1");
        login();
        // The alert is polled for its 301 part first, and it must also begin with 004 and a space.
        assertTrue(awaitAlert("301"));
        assertTrue(alert().startsWith("004 "));
        assertTrue(new TWMSession(game).isVerified());
        TWMSession session = TWMSession.getActiveSession();
        // The third request CarrierServer saw is the pay request. Its fields tie the platform's
        // first order number to the active session's token, auth code and ids.
        Map<String, String> pay = carrier.requests().get(2).fields;
        assertEquals("payment/payRequest", carrier.requests().get(2).path);
        assertEquals(platform.orders().get(0).get("orderNo"), pay.get("orderNo"));
        assertEquals("g018a.gem60", pay.get("contentId"));
        assertEquals(session.getAccessToken(), pay.get("token"));
        assertEquals(session.getAuthCode(), pay.get("authCode"));
        assertEquals("TWM", pay.get("identityType"));
        assertEquals(session.getUserId(), pay.get("userId"));
        assertEquals(session.getIdentityId(), pay.get("identityId"));
        // The payment changed only the socket factory installed in setup, not the default hostname
        // verifier.
        assertSame(hosts, HttpsURLConnection.getDefaultHostnameVerifier());
    }

    @Test
    public void paidPaymentAfterLoginGoesToPayAndPlatformUntilLogout() throws Exception {
        // setPaid marks the content as paid at 30, which reappears below as contentPrice and
        // paidPrice in the match deal.
        carrier.setPaid("g018a.gem60", 30);
        payment.payment("g018a.gem60", "S1", "R1");
        login();
        assertTrue(awaitAlert("已完成"));
        payment.payment("g018a.gem60", "S1", "R1");
        // With the session still active, the second payment starts no login screen and goes
        // straight to the platform. Its deal is the second one and carries the second order number
        // in extraInfo.
        assertNull(shadowOf(game).getNextStartedActivityForResult());
        assertTrue(Await(() -> platform.matchDeals().size() == 2));
        Map<String, String> deal = platform.matchDeals().get(1);
        assertEquals(TWMSession.getActiveSession().getUserId(), deal.get("userId"));
        assertEquals("g018a.gem60", deal.get("contentId"));
        assertEquals("30", deal.get("contentPrice"));
        assertEquals("30", deal.get("paidPrice"));
        assertEquals("T0000000002", deal.get("transNo"));
        assertEquals(platform.orders().get(1).get("orderNo"), deal.get("extraInfo"));
        assertTrue(awaitAlert("交易 T0000000002 已完成"));
        // After logout the next payment must start LoginActivity again; next() fails otherwise.
        payment.logout();
        payment.payment("g018a.gem60", "S1", "R1");
        next(game, LoginActivity.class);
    }

    @Test
    public void facebookDialogRedirectSavesTokenAndGoesToPhone() throws Exception {
        payment.payment("g018a.gem60", "S1", "R1");
        ActivityController<LoginActivity> login = next(game, LoginActivity.class);
        // Id 7 is the Facebook button; the WebView is the first child of its dialog's content
        // view.
        login.get().findViewById(7).performClick();
        Await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView web = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        String redirect = "https://" + carrier.host() + "/facebooklogined";
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://www.facebook.com/dialog/oauth?"));
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("redirect_uri=" + android.net.Uri.encode(redirect)));
        // Passing the client the redirect URL with a token fragment must be consumed. This closes
        // the dialog, finishes LoginActivity, stores fb-token as an FB session and moves on to the
        // phone screen.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                redirect + "#access_token=fb-token&expires_in=3600"));
        assertFalse(dialog.isShowing());
        assertTrue(login.get().isFinishing());
        TWMSession session = TWMSession.getActiveSession();
        assertEquals("fb-token", session.getAccessToken());
        assertEquals(IdentityType.FB, session.getIdentityType());
        assertEquals("Facebook 用戶", next(game, EntryPhoneActivity.class).getIntent().getStringExtra("userName"));
    }

    @Test
    public void phoneScreenNeedsTermsAndTenDigits() throws Exception {
        payment.payment("g018a.gem60", "S1", "R1");
        EntryPhoneActivity entry = sso().get();
        assertTrue(((TextView) entry.findViewById(1)).getText().toString().startsWith("台灣大哥大用戶您好"));
        assertFalse(entry.findViewById(7).isEnabled());
        // Id 5 opens the terms in a WebView dialog on the server's info/service page.
        entry.findViewById(5).performClick();
        Await(() -> ShadowDialog.getLatestDialog() != null);
        WebView terms = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(carrier.url() + "info/service", shadowOf(terms).getLastLoadedUrl());
        ShadowDialog.getLatestDialog().dismiss();
        ((EditText) entry.findViewById(3)).setText("091234567");
        entry.findViewById(6).performClick();
        assertTrue(entry.findViewById(7).isEnabled());
        entry.findViewById(7).performClick();
        assertEquals("請輸入正確的手機號碼", alert());
        assertTrue(carrier.requests().isEmpty());
    }

    @Test
    public void codeScreenTakesFourCharactersAndOnlyTheCarriersSms() throws Exception {
        payment.payment("g018a.gem60", "S1", "R1");
        ActivityController<EntryPhoneActivity> entry = sso();
        ActivityController<VerifySmsActivity> verify = phone(entry.get());
        EditText code = (EditText) verify.get().findViewById(2);
        String sent = carrier.sms().get(0).text;
        // An SMS from another number must leave the code field empty.
        sms(CarrierServer.pdu("0911000000", sent));
        assertEquals("", code.getText().toString());
        // Three characters keep the verify button, id 3, disabled; four enable it.
        code.setText("123");
        assertFalse(verify.get().findViewById(3).isEnabled());
        // Four digits chosen to differ from the message's last four, so the server rejects them
        // and the screen stays open until back is pressed.
        code.setText(sent.endsWith("0000") ? "0001" : "0000");
        assertTrue(verify.get().findViewById(3).isEnabled());
        verify.get().findViewById(3).performClick();
        assertTrue(awaitAlert("驗證碼錯誤，請重新輸入"));
        assertFalse(verify.get().isFinishing());
        verify.get().onBackPressed();
        assertTrue(verify.get().isFinishing());
        // Cancelling the code screen returns to the phone screen with its number field cleared and
        // the screen still open.
        shadowOf(entry.get()).receiveResult(verify.getIntent(), Activity.RESULT_CANCELED, null);
        verify.pause().stop().destroy();
        assertEquals("", ((EditText) entry.get().findViewById(3)).getText().toString());
        assertFalse(entry.get().isFinishing());
    }

    @Test
    public void phoneScreenKeepsTheLoginOnRotationAndClosesItsDialogsWhenGone() throws Exception {
        payment.payment("g018a.gem60", "S1", "R1");
        // recreate() runs the configuration-change path; the new screen must stay open and the
        // session must still hold the pending request.
        ActivityController<EntryPhoneActivity> entry = sso().recreate();
        assertFalse(entry.get().isFinishing());
        assertNotNull(TWMSession.getActiveSession().getPendingARequest());
        entry.get().findViewById(5).performClick();
        Await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog terms = ShadowDialog.getLatestDialog();
        Dialog progress;
        // Destroying the screen inside the block means the terms and progress dialogs are both
        // still open when it goes, and both must be closed afterwards.
        synchronized (carrier) { // the number's answer waits until the screen is gone
            ((EditText) entry.get().findViewById(3)).setText(PHONE);
            entry.get().findViewById(6).performClick();
            entry.get().findViewById(7).performClick();
            progress = ShadowDialog.getLatestDialog();
            entry.pause().stop().destroy();
        }
        assertFalse(terms.isShowing());
        assertFalse(progress.isShowing());
    }

    @Test
    public void codeScreenSendsOneCodeAtATimeAndDropsAnswersAfterItIsGone() throws Exception {
        payment.payment("g018a.gem60", "S1", "R1");
        ActivityController<VerifySmsActivity> verify = phone(sso().get());
        String sent = carrier.sms().get(0).text;
        Dialog progress;
        // The wrong code is sent first, and the real SMS arrives while its answer is held. Only
        // one verifySms request may reach the server, so the arriving SMS must not send a second
        // one.
        synchronized (carrier) { // the typed code's answer waits until the SMS has come
            ((EditText) verify.get().findViewById(2)).setText(sent.endsWith("0000") ? "0001" : "0000");
            verify.get().findViewById(3).performClick();
            progress = ShadowDialog.getLatestDialog();
            sms(carrier.sms().get(0).pdu());
        }
        assertTrue(Await(() -> !progress.isShowing()));
        assertEquals(1, carrier.requests().stream().filter(r -> r.path.equals("login/verifySms")).count());
        verify.pause().stop().destroy();
        // After destroy, a late error is fed into the requestCallBack field read by reflection;
        // the test passes only if that call throws nothing.
        Field callback = VerifySmsActivity.class.getDeclaredField("requestCallBack");
        callback.setAccessible(true);
        ((Request.Callback) callback.get(verify.get())).onCompleted(
                Response.constructErrorResponse(null, null, new TWMLoginException("late")), RequestBehavior.VERIFY_SMS);
    }

    @Test
    public void backingOutOfLoginOrPhoneCancelsOnce() throws Exception {
        payment.payment("g018a.gem60", "S1", "R1");
        ActivityController<LoginActivity> login = next(game, LoginActivity.class);
        // Backing out of LoginActivity gives the 001 cancel alert. Backing out of the phone screen
        // must log the same message once more, two in all.
        login.get().onBackPressed();
        login.pause().stop().destroy();
        assertTrue(awaitAlert("001 用戶取消登入"));
        payment.payment("g018a.gem60", "S1", "R1");
        ActivityController<EntryPhoneActivity> entry = sso();
        entry.get().onBackPressed();
        entry.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("TWMLogin");
        assertEquals(2, logs.stream().filter(item -> item.msg.equals("001 用戶取消登入")).count());
    }
}
