/*
 * Acts as the one entry point a game uses to reach the myPlay services. initAsync must run first:
 * it loads config.properties, hands the shared preferences to Device and LoginInfo, then on a
 * worker thread creates the MyplayService and GooglePayment objects and posts
 * State.INIT_SDK_COMPLETE to the login handler. Later calls read the mps field and show an alert
 * when it is still null. Member, guest, help and payment pages open in WebViewDialogs whose
 * JavaScript callbacks update LoginInfo and post State codes to the login or payment handler. The
 * lifecycle methods pass the host activity's callbacks on to Facebook, AppsFlyer, Chartboost and
 * the billing binding.
 */
package com.solnonia.myplaysdk.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.chartboost.sdk.Chartboost;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.solnonia.myplaysdk.R;
import com.solnonia.myplaysdk.business.Device;
import com.solnonia.myplaysdk.business.GameCard;
import com.solnonia.myplaysdk.business.GooglePayment;
import com.solnonia.myplaysdk.business.LoginInfo;
import com.solnonia.myplaysdk.business.Payment;
import com.solnonia.myplaysdk.service.MyplayService;
import com.solnonia.myplaysdk.ui.ProductList;
import com.solnonia.myplaysdk.ui.WebViewDialog;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * myPlay SDK 使用者的入口頁面, 設計成 singleton
 *
 */
public class Sdk {
    /**
     * Created lazily by getInstance and never cleared in this class.
     */
    private static Sdk sdk; /* singleton implement */

    /* sdk 訊息前綴品 */
    public static final String SDK_TAG = "myPlay1 SDK";

    /*
     * version update record
     */
    public static final String SDK_VERSION_INFO = "svn450, 2015/12/02 released";

    /**
     * Assigned on the init thread before the init request, so it is non-null even when that
     * request throws; null means initAsync has not reached that point.
     */
    private MyplayService mps;
    /**
     * Created on the init thread whatever the init outcome, taking the paymentHandler set at that
     * moment.
     */
    private GooglePayment googlePayment;
    private Activity activity;
    private SharedPreferences pref;
    /**
     * Receives INIT_SDK_COMPLETE and LOGIN_SUCCESS; replaceable through setLoginHandler.
     */
    private Handler loginHandler;
    /**
     * Receives DEAL_SUCCESS and DEAL_FAIL from paymentResult.
     */
    private Handler paymentHandler;
    /**
     * Holds the last member, help, community or promotion dialog so loginResultHandler can dismiss
     * it; each show call overwrites it.
     */
    private WebViewDialog webviewDialog;
    /**
     * gameId from this file names the preference file, and the whole object goes to
     * MyplayService.init.
     */
    private Properties config;
    /**
     * Kept so showMemberPageWith can show the update prompt again while an update is enforced.
     */
    private AlertDialog updateHint;

    /**
     * True only when the init response has ENFORCE_UPDATE equal to Y.
     */
    private boolean forceUpdate;
    private boolean type1LogUploaded = false; /* 本次遊戲執行期間, 是否已紀錄 Type 1 的 Login Log */

    /**
     * onActivityResult sends only results with this request code to verifyResult.
     */
    public static final int REQUEST_CODE_Billing = 1;

    // Singleton
    public static Sdk getInstance() {
        if (sdk == null) {
            sdk = new Sdk();
        }
        return sdk;
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private Sdk() {

    }

    /**
     * 確認裝置可以連上遊戲環境後, 進行初始化 SDK 的動作<br>
     * 初始完成, 就可以回傳與遊戲無關的 GID 和其他介面位置
     *
     * @param activity 必填, 使用者主要的 activity
     * @param privateKey 連線金鑰
     * @param loginHandler 登入 handler
     */
    public void initAsync(final Activity activity, final String privateKey, final Handler loginHandler) {
        Log.d(SDK_TAG, "myplay Sdk init, " + SDK_VERSION_INFO);

        // assign params
        this.activity = activity;
        // Kept for later login messages; the early returns below post to this same handler.
        this.loginHandler = loginHandler;

        // load config
        loadConfig();

        // get device info, device id, user agent
        final String prefName = "MyPlaySDK" + config.getProperty("gameId");
        // loadConfig must run first because config is read here; the name joins a fixed prefix and
        // the gameId, e.g. gameId 12 gives MyPlaySDK12, so each game keeps its own file.
        pref = activity.getSharedPreferences(prefName, Activity.MODE_PRIVATE);

        // Device and LoginInfo hold these as static fields, so they are set before the
        // connectivity check and the init thread, which read them.
        Device.context = activity.getApplicationContext();
        Device.setGameId(config.getProperty("gameId"));
        Device.pref = pref;

        LoginInfo.pref = pref;

        // checking isConnected
        if (!isConnected()) {
            // With no network, init stops here: mps and googlePayment stay null, yet the handler
            // still gets INIT_SDK_COMPLETE, with this error JSON as obj.
            JSONObject result = getErrorMsg("-801", "請檢查網路連線狀態");
            Message msg = Message.obtain(loginHandler, State.INIT_SDK_COMPLETE, result);
            loginHandler.sendMessage(msg);
            return;
        }

        if (TextUtils.isEmpty(privateKey)) {
            // Same early exit as above, with its own return code.
            JSONObject result = getErrorMsg("-803", "private key為空");
            Message msg = Message.obtain(loginHandler, State.INIT_SDK_COMPLETE, result);
            loginHandler.sendMessage(msg);
            return;
        }

        // init Sdk
        new Thread(new Runnable() {

            @Override
            public void run() {
                JSONObject result;
                try {
                    mps = MyplayService.getInstance();
                    // A network request, so it runs off the main thread; its JSON is checked for
                    // an update and then passed to the handler unchanged.
                    result = mps.init(privateKey, config);
                    checkUpdate(result);
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    // Any failure, including a parse error raised in checkUpdate, replaces the
                    // result with this error; the thread goes on so billing is still set up.
                    result = getErrorMsg("-802", "連線取得GameEnv失敗");
                }

                // Built after the request whatever its outcome; a later setPaymentHandler call
                // also reaches this object.
                googlePayment = new GooglePayment(Sdk.this.activity);
                googlePayment.setHandler(paymentHandler);

                // Message.obtain attaches the result as obj; the handler runs it on its own
                // looper, not on this worker.
                Message msg = Message.obtain(loginHandler, State.INIT_SDK_COMPLETE, result);
                loginHandler.sendMessage(msg);
            }
        }).start();

    }

    /**
     * 產生 error 訊息
     */
    private JSONObject getErrorMsg(String returnCode, String returnMsg) {
        // Builds the RETURN_CODE and RETURN_MSG pair that getGid also reads from server replies,
        // so callers handle local and server errors the same way.
        JSONObject jo = new JSONObject();
        try {
            jo.put("RETURN_CODE", returnCode).put("RETURN_MSG", returnMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo;
    }

    /**
     * 讀取 /res/raw/config.properties, 此檔案會轉成 Properties 物件<br>
     */
    private void loadConfig() {
        try {
            // A read failure is rethrown unchecked, so initAsync cannot go on without a config.
            InputStream in = activity.getResources().openRawResource(R.raw.config);
            config = new Properties();
            config.load(in);
            in.close();
        } catch (IOException e) {
            throw new RuntimeException("/res/raw/config.properties is not found", e);
        }
    }

    public void checkUpdate(JSONObject result) {
        // Runs on the init thread; an empty or missing UPDATE_URL means no update, and nothing is
        // shown.
        final String url = result.optString("UPDATE_URL");
        if (url.isEmpty()) {
            return;
        }

        String message = result.optString("UPDATE_REASON");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("更新提示").setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK opens the update URL in whatever app handles ACTION_VIEW.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                activity.startActivity(intent);
            }
        });

        // Only the exact string Y makes the update mandatory: then no Cancel button is added, and
        // member pages show this prompt again instead of opening.
        forceUpdate = result.optString("ENFORCE_UPDATE").equals("Y");
        if (!forceUpdate) {
            builder.setNegativeButton("Cancel", null);
        }

        // The dialog must be shown on the UI thread because this method runs on the init worker.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateHint = builder.show();
            }
        });
    }

    // 可以在此回傳自訂的 loginHandler, 預設為 Sdk.initAsync 裡傳進來的 loginHandler
    public void setLoginHandler(Handler loginHandler) {
        this.loginHandler = loginHandler;
    }

    public void setPaymentHandler(Handler paymentHandler) {
        this.paymentHandler = paymentHandler;
        // googlePayment is null until the init thread creates it; the handler stored here is
        // handed over then.
        if (googlePayment != null) {
            googlePayment.setHandler(paymentHandler);
        }
    }

    /**
     * Blocking network call that must run off the main thread, as the listener overload does; it
     * needs mps set by initAsync.
     */
    public JSONObject getGid() {
        JSONObject result;

        try {
            JSONObject jo = mps.getGamePgid();
            String returnCode = jo.optString("RETURN_CODE");
            String returnMsg = jo.optString("RETURN_MSG");
            String pgid = jo.optString("pgid");

            // 遊戲ID存起來
            if ("-100".equals(returnCode)) {
                // Only return code -100 stores pgid, bundling flag and token; any other code
                // leaves LoginInfo as it was.
                LoginInfo.setPgid(pgid);
                LoginInfo.setBundling(jo.optBoolean("isBundling"));
                LoginInfo.setLoginToken(jo.optString("token"));

                // 有回傳 pwd 時, 本地端也記錄下來
                String pwd = jo.optString("pwd");
                // An empty pwd keeps the password already stored instead of clearing it.
                if (!pwd.isEmpty()) {
                    LoginInfo.setPassword(pwd);
                }

                // 本次執行期間只上傳一次 Type 1 的 Login Log
                if (!type1LogUploaded) {
                    // Type 1 is sent at most once per Sdk instance, on the first -100 reply; the
                    // flag is set at once although the upload runs on its own thread.
                    uploadLoginInfo("1", "", "");
                    type1LogUploaded = true;
                }
            }

            // GID is read back from LoginInfo, so after a code other than -100 it is the
            // previously stored pgid, if any.
            result = getErrorMsg(returnCode, returnMsg);
            result.put("GID", LoginInfo.getPgid());

        } catch (IOException e) {
            e.printStackTrace();
            // Timeouts and parse errors share code -802 and differ only in message.
            result = getErrorMsg("-802", "-802.連線逾時");
        } catch (JSONException e) {
            e.printStackTrace();
            result = getErrorMsg("-802", "-802.sdk初始化異常，請檢查網路狀態");
        }

        return result;
    }

    public void getGid(final OnCompleteListener listener) {
        // AsyncTask runs getGid on a worker and calls the listener on the main thread.
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                return getGid();
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                listener.onComplete(result);
            }
        }.execute();
    }

    /**
     * 紀錄登入相關資訊
     * @param loginType 登入類型
     * @param serverId
     * @param roleId
     */
    public void uploadLoginInfo(final String loginType, final String serverId, final String roleId) {
        // Fire-and-forget: failures are only printed, and the caller is never told.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    mps.uploadLoginInfo(loginType, serverId, roleId);
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * show a guest bundling dialog, and then get GID in return
     */
    public void showGuestBundlingDialog() {
        // A null mps means initAsync has not yet created the service, so an alert is shown in
        // place of the page.
        if (mps == null) {
            String message = "-802.sdk初始化異常，請檢查網路狀態";
            showAlert(activity, message);
            return;
        }

        String url = mps.getUrlToGuestBundlingPage();
        final WebViewDialog dialog = new WebViewDialog(activity, "會員中心", url);
        // The shared client passes game, device and login state into the page once it loads.
        dialog.setWebViewClient(webViewClient);
        dialog.addJavascriptInterface(new Object() {

            @JavascriptInterface
            public void loginResultNew(String isBundling, String gid, String success, String password) {

                // 有回傳密碼時才更新登入資訊
                if (!password.isEmpty()) {
                    // An empty password means the page reported no login, so LoginInfo is left
                    // untouched; success is not read.
                    LoginInfo.setBundling(Boolean.parseBoolean(isBundling));
                    LoginInfo.setPgid(gid);
                    LoginInfo.setPassword(password);
                }

                // 關閉 dialog
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * show a guest switching dialog, and record the login info to server
     */
    public void showGuestSwitchingDialog() {
        if (mps == null) {
            String message = "-802.sdk初始化異常，請檢查網路狀態";
            showAlert(activity, message);
            return;
        }

        String url = mps.getUrlToGuestSwitchingPage();
        final WebViewDialog dialog = new WebViewDialog(activity, "會員中心", url);
        dialog.setWebViewClient(webViewClient);
        dialog.addJavascriptInterface(new Object() {

            @JavascriptInterface
            public void loginResultNew(String isBundling, String gid, String success, String password) {

                // 有回傳密碼時才更新登入資訊
                if (!password.isEmpty()) {
                    LoginInfo.setBundling(Boolean.parseBoolean(isBundling));
                    LoginInfo.setPgid(gid);
                    LoginInfo.setPassword(password);
                    // Unlike the bundling dialog, a switch is also recorded on the server as login
                    // type 2.
                    Sdk.this.uploadLoginInfo("2", "", "");
                }

                // 關閉 dialog
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Clears the WebView cache, disk files included, after each page load.
            view.clearCache(true);
            // Every argument is quoted as a JS string, e.g. game 12, device abc, pgid 99 and bound
            // give insertAccountNew('12', 'abc', 'Android', '99', 'true').
            String callbackFunc = "javascript:insertAccountNew('%s', '%s', 'Android', '%s', '%s')";
            view.loadUrl(String.format(callbackFunc, Device.getGameId(), Device.getDeviceId(), LoginInfo.getPgid(),
                    Boolean.valueOf(LoginInfo.isBundling())));
        }
    };

    /**
     * 顯示計費頁面
     *
     * @param serverId 使用者選擇之遊戲伺服器 ID
     * @param roleId 使用者在遊戲中選擇之角色 ID
     */
    public void showProductList(String serverId, String roleId) {
        if (mps == null) {
            String message = "-802.sdk初始化異常，請檢查網路狀態";
            showAlert(activity, message);
            return;
        }

        // ProductList reads the serverId and roleId extras.
        Intent intent = new Intent(activity, ProductList.class);
        intent.putExtra("serverId", serverId);
        intent.putExtra("roleId", roleId);
        activity.startActivity(intent);
    }

    /**
     * showMemberCenter
     */
    public void showMemberCenter() {
        // Passes null when mps is null; showMemberPageWith then shows an alert before the URL is
        // used.
        showMemberPageWith(mps == null ? null : mps.getUrlToMemberCenter());
    }

    /**
     * showMemberBundling
     */
    public void showMemberBundling() {
        showMemberPageWith(mps == null ? null : mps.getUrlToMemberBundling());
    }

    /**
     * 顯示會員綁定或是會員中心
     *
     */
    private void showMemberPageWith(String url) {

        if (mps == null) {
            String message = "-802.sdk初始化異常，請檢查網路狀態";
            showAlert(activity, message);
            return;
        }

        // 強制更新時, 再次顯示更新提示
        if (forceUpdate && updateHint != null) {
            // While an update is enforced, member pages stay closed and the update prompt returns;
            // updateHint is set only once the UI thread has shown it.
            updateHint.show();
            return;
        }

        // Stored in the field so loginResultHandler can dismiss it when the page reports a login.
        webviewDialog = new WebViewDialog(activity, "", url);
        webviewDialog.addJavascriptInterface(loginResultHandler);
        webviewDialog.show();
    }

    /**
     * showHelpPage
     *
     * @param serverId
     * @param roleId
     */
    public void showHelpPage(String serverId, String roleId) {

        // 會員中心未綁定, 要求登入並且等待回傳
        if (!LoginInfo.isBundling()) {
            // An unbound account goes to the bundling page first; the help page is not opened
            // afterwards on its own.
            showMemberBundling();
        } else {
            String url = mps.getUrlToHelpPage(serverId, roleId);
            webviewDialog = new WebViewDialog(activity, "", url);
            webviewDialog.addJavascriptInterface(loginResultHandler);
            webviewDialog.show();
        }
    }

    /**
     * 顯示社群頁面
     *
     * @param serverId
     * @param roleId
     * @param invitationCode
     */
    public void showCommunityPage(String serverId, String roleId, String invitationCode) {
        // Community and promotion pages share loginResultHandler with the member pages.
        String url = mps.getUrlToCommunityPage(serverId, roleId, invitationCode);
        webviewDialog = new WebViewDialog(activity, "", url);
        webviewDialog.addJavascriptInterface(loginResultHandler);
        webviewDialog.show();
    }

    /**
     *
     * @param serverId
     * @param roleId
     */
    public void showAppPromotePage(String serverId, String roleId) {
        String url = mps.getUrlToAppPromote(serverId, roleId);
        webviewDialog = new WebViewDialog(activity, "", url);
        webviewDialog.addJavascriptInterface(loginResultHandler);
        webviewDialog.show();
    }

    /**
     * 開瀏覽器用
     *
     * @param serverId
     * @param roleId
     */
    public void showAccountSwitchPage(String serverId, String roleId) {
        // Opens in an external browser, so no JavaScript callbacks come back from this page.
        String url = mps.getUrlToAccountSwitchPage(serverId, roleId);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(intent);
    }

    /**
     * 取得支付產品列表, 取得後可以自行設定顯示方式
     *
     * @param serverId 使用者選擇之遊戲伺服器 ID
     * @param roleId 使用者在遊戲中選擇之角色 ID
     * @return 回傳 json string 格式
     */
    public String getProductList(String serverId, String roleId) throws IOException {
        // Runs the request on the caller's thread and passes IOException up.
        return mps.getProductListString(serverId, roleId);
    }

    /**
     * 取得支付方式列表
     *
     * @param productId 支付產品 ID
     * @return 回傳 json string 格式
     */
    public String getPaymentList(String productId) throws IOException {
        return mps.getPaymentListString(productId);
    }

    /**
     * 取得點數卡列表
     * @return json string
     */
    public String getGameCardList() throws IOException {
        return mps.getGamecardListString();
    }

    /**
     * 顯示支付頁面
     *
     * @param productId 支付產品 ID
     * @param paymentId 支付方式 ID
     * @param serverId 使用者選擇之遊戲伺服器 ID
     * @param roleId 使用者在遊戲中選擇之角色 ID
     */
    public void showPaymentPage(Context context, String productId, String paymentId, String serverId, String roleId) {
        // Payment pages report through paymentResult, not the login handler, and get a close
        // button, unlike the member pages.
        String ipsUrl = mps.getUrlToIpsPage(productId, paymentId, serverId, roleId);
        WebViewDialog dialog = new WebViewDialog(context, "", ipsUrl);
        dialog.addJavascriptInterface(paymentResult);
        dialog.enableCloseButton();
        dialog.show();
    }

    /**
     * 打開點數卡頁面
     * @param gamecardId
     * @param gamecardName
     * @param serverId
     * @param roleId
     */
    public void showGameCardPage(Context context, String gamecardId, String gamecardName, String serverId, String roleId) {
        // A local from MyplayService.getInstance() is used here instead of the field.
        MyplayService mps = MyplayService.getInstance();
        String gamecardUrl = mps.getUrlToGameCardPage(gamecardId, serverId, roleId);
        WebViewDialog dialog = new WebViewDialog(context, "", gamecardUrl);
        dialog.addJavascriptInterface(paymentResult);
        dialog.enableCloseButton();
        dialog.show();
    }

    public void payFor(String productId, String serverId, String roleId) {

        // 確認是否綁定帳號
        if (!LoginInfo.isBundling()) {
            // Paying needs a bound account; otherwise the bundling page opens and the purchase is
            // dropped.
            showMemberBundling();
            return;
        }

        // 點數卡與其他支付方式分開處理
        if (productId.equals("PINCARD")) {
            // The literal PINCARD leads to the game card list; any other productId leads to the
            // payment method list.
            showGamecardListDialog(activity, serverId, roleId);
        } else {
            showPaymentListDialog(activity, productId, serverId, roleId);
        }
    }

    /**
     * 抓取點數卡可用列表後顯示
     * @param context
     * @param serverId
     * @param roleId
     */
    public void showGamecardListDialog(final Context context, final String serverId, final String roleId) {
        new AsyncTask<Void, Void, Void>() {
            private AlertDialog.Builder builder;

            @Override
            protected Void doInBackground(Void... params) {
                builder = new AlertDialog.Builder(activity);
                try {
                    // Fetched on the AsyncTask worker; on failure the dialog shows an error
                    // message instead of a list.
                    List<GameCard> gamecardList = mps.getGamecardList();
                    final ArrayAdapter<GameCard> adapter = new ArrayAdapter<>(activity, android.R.layout.select_dialog_item, gamecardList);

                    // show gamecard list
                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            GameCard gamecard = adapter.getItem(which);
                            // Disabled cards stay in the list; picking one shows its status
                            // description instead of the card page.
                            if (!gamecard.isStatus()) {
                                showAlert(activity, gamecard.getStatusDes());
                                return;
                            }
                            showGameCardPage(context, gamecard.getId(), gamecard.getName(), serverId, roleId);
                        }
                    });
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    builder.setMessage("網路異常，無法取得支付方式");
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs on the main thread and shows either the list or the error message.
                builder.show();
            }
        }.execute();
    }

    public void showPaymentListDialog(final Context context, final String productId, final String serverId, final String roleId) {
        new AsyncTask<Void, Void, Void>() {
            private AlertDialog.Builder builder;

            @Override
            protected Void doInBackground(Void... params) {
                builder = new AlertDialog.Builder(context);
                try {
                    List<Payment> paymentList = mps.getPaymentList(productId);

                    // 只有 google 支付時直接付款
                    if (paymentList.size() == 1 && paymentList.get(0).getId().equals("GPCC")) {
                        payByGoogle(productId, serverId, roleId);
                        // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so
                        // the empty builder is never shown.
                        this.cancel(true); // stop the payment list dialog
                    } else {
                        final ArrayAdapter<Payment> adapter = new ArrayAdapter<>(context, android.R.layout.select_dialog_item, paymentList);

                        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Payment payment = adapter.getItem(which);
                                // Disabled methods only show their status; GPCC goes to Google
                                // billing, and any other method opens its web payment page.
                                if (!payment.isStatus()) {
                                    showAlert(context, payment.getStatusDes());
                                } else if (payment.getId().equals("GPCC")) {
                                    payByGoogle(productId, serverId, roleId);
                                } else {
                                    showPaymentPage(context, productId, payment.getId(), serverId, roleId);
                                }
                            }
                        });
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    builder.setMessage("網路異常，無法取得支付方式");
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                builder.show();
            }
        }.execute();
    }

    /**
     * 透過 google 支付, 由 intent 在 activity 中接住 ResultCode
     *
     * @param productId 產品編號
     * @param serverId 使用者選擇之伺服器編號
     * @param roleId 玩家選擇之角色編號
     */
    public void payByGoogle(String productId, String serverId, String roleId) {
        // googlePayment exists only after initAsync's worker thread has created it.
        googlePayment.payment(productId, serverId, roleId);
    }

    /**
     * verify the google payment result
     *
     * @param data
     */
    public void verifyResult(Intent data) {
        // Hands the billing result Intent to googlePayment.
        googlePayment.onResultAsync(data);
    }

    /**
     * must call in onDestroy
     */
    public void unbindBillingService() {
        // Null before init has finished, so calling this early does nothing.
        if (googlePayment != null) {
            googlePayment.unbindBillingService();
        }
    }

    /**
     * @return false if no network found
     */
    public boolean isConnected() {
        // Device uses the context stored by initAsync.
        return Device.isConnected();
    }

    /**
     * show alert dialog
     *
     * @param message
     */
    public void showAlert(final Context context, final String message) {
        // Posts to the UI thread so AsyncTask workers and WebView callbacks can call it; the
        // dialog uses the given context, not the activity.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(context).setMessage(message).setPositiveButton("OK", null).show();
            }
        });

    }

    /**
     * show toast
     *
     * @param text 要顯示的字串
     */
    public void showToast(final String text) {
        // Uses the application context and a long duration.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity.getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }

    //
    // 以下和 Javascript 溝通
    //

    // 遊戲 client 在登入後, 接收 js 的資訊

    private Object loginResultHandler = new Object() {

        // Called by the member, help, community and promotion pages; types 1 to 3 store pgid and
        // password and post LOGIN_SUCCESS, type 4 or any other value changes nothing, and the
        // dialog is closed in every case.
        @JavascriptInterface
        public void loginResultNew(String pgid, String password, String loginType) {

            // 根據不同的登入類型做處理
            switch (loginType) {
                case "1":
                    LoginInfo.setPgid(pgid);
                    LoginInfo.setPassword(password);
                    loginHandler.sendEmptyMessage(State.LOGIN_SUCCESS);
                    break;
                case "2":
                    LoginInfo.setPgid(pgid);
                    LoginInfo.setPassword(password);
                    loginHandler.sendEmptyMessage(State.LOGIN_SUCCESS);
                    break;
                case "3":
                    LoginInfo.setPgid(pgid);
                    LoginInfo.setPassword(password);
                    loginHandler.sendEmptyMessage(State.LOGIN_SUCCESS);
                    break;
                case "4":
                    break;
            }

            // Closes whichever dialog was last stored in webviewDialog.
            webviewDialog.dismiss();

        }
    };

    //
    // callback functions for ips payment
    //
    private Object paymentResult = new Object() {

        // Codes 000, 817 and 802 all count as success and are tracked as an AppsFlyer purchase;
        // any other code posts DEAL_FAIL, and resultDes is shown as a toast either way.
        @JavascriptInterface
        public void dealStatus(String result, String resultDes) {
            // 依結果代碼通知支付成功或失敗
            if (result.equals("000") || result.equals("817") || result.equals("802")) {
                paymentHandler.sendEmptyMessage(State.DEAL_SUCCESS);
                // AppsFlyer
                AppsFlyerLib.sendTrackingWithEvent(activity.getApplicationContext(), "purchase", "");
            } else {
                paymentHandler.sendEmptyMessage(State.DEAL_FAIL);
            }

            // 訊息提示
            showToast(resultDes);
        }
    };

    //
    // 需在 onCreate() 加上以下程式
    //
    public void onCreate() {
        // Uses the activity set by initAsync, so initAsync must come first.
        Log.d(SDK_TAG, "sdk.onCreate()");

        // init facebook
        Log.d(SDK_TAG, "facebook sdk start...");
        FacebookSdk.sdkInitialize(activity.getApplicationContext());
        Log.d(SDK_TAG, "facebook sdk end");

        Resources r = activity.getResources();
        String type = "string";
        String packageName = activity.getPackageName();

        // init appsflyer
        Log.d(SDK_TAG, "appsflyer sdk start...");
        // Resources are looked up by name; if one is missing, getIdentifier returns 0 and
        // getString throws.
        String key = r.getString(r.getIdentifier("appsflyer_key", type, packageName));
        AppsFlyerLib.setAppsFlyerKey(key);
        Log.d(SDK_TAG, "appsflyer key set");
        // The device ID is also used as the AppsFlyer customer user ID.
        AppsFlyerLib.setCustomerUserId(Device.getDeviceId());
        Log.d(SDK_TAG, "appsflyer set customerUserId = " + Device.getDeviceId());
        AppsFlyerLib.sendTracking(activity.getApplicationContext());
        AppsFlyerLib.sendTrackingWithEvent(activity.getApplicationContext(), "launch", "");
        Log.d(SDK_TAG, "appsflyer sdk end");

        // init chartBoost
        Log.d(SDK_TAG, "chartboost sdk start...");
        String id = r.getString(r.getIdentifier("chartBoost_id", type, packageName));
        String chartboostKey = r.getString(r.getIdentifier("chartBoost_key", type, packageName));
        Log.d(SDK_TAG, String.format("chartboost id = %s", id));
        // startWithAppId is called before Chartboost.onCreate, and the later lifecycle methods
        // follow it.
        Chartboost.startWithAppId(activity, id, chartboostKey);
        Chartboost.onCreate(activity);
        Log.d(SDK_TAG, "chartboost sdk end");
    }

    //
    // 需在 onStart() 加上以下程式
    //
    public void onStart() {
        Log.d(SDK_TAG, "sdk.onStart()");
        // ChartBoost
        Chartboost.onStart(activity);
    }

    //
    // 需在 onResume() 加上以下程式
    //
    public void onResume() {
        // activateApp here pairs with deactivateApp in onPause.
        Log.d(SDK_TAG, "sdk.onResume()");
        // Facebook
        AppEventsLogger.activateApp(activity);
        // ChartBoost
        Chartboost.onResume(activity);
    }

    //
    // 需在 onPause() 加上以下程式
    //
    public void onPause() {
        Log.d(SDK_TAG, "sdk.onPause()");
        // Facebook
        AppEventsLogger.deactivateApp(activity);
        // Chartboost
        Chartboost.onPause(activity);
    }

    //
    // 需在 onStop() 加上以下程式
    //
    public void onStop() {
        Log.d(SDK_TAG, "sdk.onStop()");
        // Chartboost
        Chartboost.onStop(activity);
    }

    //
    // 需在 onDestroy() 加上以下程式
    //
    public void onDestroy() {
        // Also releases the billing binding through unbindBillingService.
        Log.d(SDK_TAG, "sdk.onDestroy()");
        // Chartboost
        Chartboost.onDestroy(activity);

        // unbindService
        unbindBillingService();
    }

    //
    // 需在 onActivityResult() 加上以下程式
    //
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // check resultCode is match payment requestCode
        if (requestCode == REQUEST_CODE_Billing) {
            // Results with other request codes are ignored, so the host's own requests must use a
            // code other than 1.
            verifyResult(data);
        }
    }

}
