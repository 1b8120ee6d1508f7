// Stand-in for the myPlay platform API and pages that the SDK's MyplayService talks to. The paths are the
// PATH_* settings of src/main/res/raw/config.properties; game cards, products, payment ways and the button
// bar come from stubs/servers/platform-data.json. Accounts, tokens and orders live in memory; every request
// is recorded for tests. Failures answer RETURN_CODE (or "result") other than -100 with a message:
// -101 unknown game, -102 a required field is empty, -103 unknown account or wrong password,
// -104 wrong verify code (checked only after setPrivateKey), -105 wrong token, -106 unknown or
// unallowed product, -107 a receipt without purchaseToken.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;

public class PlatformServer extends StandInServer {
    /** Icons named in the data file as {host}/myplay1/icon/NAME.png: small PNGs made here. */
    public static final String ICON_PATH = "/myplay1/icon/";
    private static final List<String> POSTS = Arrays.asList("PATH_GETPGID", "PATH_UPLOAD_LOGININFO",
            "PATH_CORUNNING_LOGIN", "PATH_GOOGLE_PRELOG", "PATH_GOOGLE_DEAL_NEW", "PATH_MATCH_DEAL",
            "PATH_BUTTON_BAR_INFO");
    private static final List<String> PAGES = Arrays.asList("PATH_MEMBER_CENTER", "PATH_INGAME_LOGIN",
            "PATH_GUEST_SWITCHING", "PATH_GUEST_BUNDLING", "PATH_IPS", "PATH_GAMECARD");

    /** One request as received: query raw (still URL-encoded), body as UTF-8 text. */
    public static final class Request {
        public final String method, path, query, body;

        Request(String method, String path, String query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + (query.isEmpty() ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body);
        }
    }

    private static final class Account {
        final String gid, password, deviceId;
        boolean bundling;

        Account(String gid, String password, String deviceId, boolean bundling) {
            this.gid = gid;
            this.password = password;
            this.deviceId = deviceId;
            this.bundling = bundling;
        }
    }

    private final Properties config = new Properties();
    private final Map<String, Object> data;
    private final SecureRandom random = new SecureRandom();

    private final List<Request> requests = new ArrayList<Request>();
    private final List<String> pages = new ArrayList<String>();
    private final List<Map<String, String>> loginInfos = new ArrayList<Map<String, String>>();
    private final List<Map<String, String>> orders = new ArrayList<Map<String, String>>();
    private final List<Map<String, String>> receipts = new ArrayList<Map<String, String>>();
    private final List<Map<String, String>> matchDeals = new ArrayList<Map<String, String>>();
    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final Map<String, String> lineGids = new HashMap<String, String>();
    private final Map<String, String> lineTokens = new HashMap<String, String>();
    private int gidCount, orderCount;
    private String updateUrl, updateReason, privateKey;
    private boolean enforceUpdate;

    /** Paths from src/main/res/raw/config.properties, data from stubs/servers/platform-data.json. */
    public PlatformServer() {
        this(new File("src/main/res/raw/config.properties"), new File("stubs/servers/platform-data.json"));
    }

    @SuppressWarnings("unchecked")
    public PlatformServer(File configFile, File dataFile) {
        try {
            Reader in = new InputStreamReader(Files.newInputStream(configFile.toPath()), StandardCharsets.UTF_8);
            try {
                config.load(in);
            } finally {
                in.close();
            }
            data = (Map<String, Object>) parseJson(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + configFile + " or " + dataFile, e);
        }
    }

    public static void main(String[] args) throws IOException {
        PlatformServer server = new PlatformServer();
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : server.configuredPort());
        System.out.println("myPlay platform stand-in on " + server.host());
    }

    @Override
    public PlatformServer start(int port) throws IOException {
        super.start(port);
        return this;
    }

    /** Starts on the port of the config's platformIp (where the SDK asks for the game env). */
    public PlatformServer start() throws IOException {
        return start(configuredPort());
    }

    public int configuredPort() {
        return java.net.URI.create(config.getProperty("platformIp")).getPort();
    }

    /** http://127.0.0.1:port, without the trailing slash: the ENV_ADDRESS answer. */
    public String host() {
        return "http://127.0.0.1:" + port();
    }

    /** The path of a config key, e.g. path("PATH_GETPGID"). */
    public String path(String key) {
        return config.getProperty(key);
    }

    // ---- test settings ----

    /** getGameEnv answers also carry UPDATE_URL, UPDATE_REASON, ENFORCE_UPDATE; url null: no update. */
    public synchronized void setUpdate(String url, String reason, boolean enforce) {
        updateUrl = url;
        updateReason = reason;
        enforceUpdate = enforce;
    }

    /** Sets the account's isBundling; false when the gid is unknown. */
    public synchronized boolean setBundling(String gid, boolean bundling) {
        Account account = accounts.get(gid);
        if (account != null) {
            account.bundling = bundling;
        }
        return account != null;
    }

    /** With a key, verify codes are checked as the SDK makes them; null (the default) skips the check. */
    public synchronized void setPrivateKey(String key) {
        privateKey = key;
    }

    /** The password of an account, or null. */
    public synchronized String password(String gid) {
        Account account = accounts.get(gid);
        return account == null ? null : account.password;
    }

    /** Back to a fresh start: settings, accounts, tokens, orders and records cleared. */
    public synchronized void reset() {
        updateUrl = updateReason = privateKey = null;
        enforceUpdate = false;
        gidCount = orderCount = 0;
        for (List<?> list : Arrays.<List<?>>asList(requests, pages, loginInfos, orders, receipts, matchDeals)) {
            list.clear();
        }
        accounts.clear();
        lineGids.clear();
        lineTokens.clear();
    }

    // ---- records (copies) ----

    public synchronized List<Request> requests() {
        return new ArrayList<Request>(requests);
    }

    /** Page requests as path?rawQuery, in order. */
    public synchronized List<String> pages() {
        return new ArrayList<String>(pages);
    }

    /** Form fields of each uploadLoginInfo post (type, gid, serverId, roleId, ...). */
    public synchronized List<Map<String, String>> loginInfos() {
        return new ArrayList<Map<String, String>>(loginInfos);
    }

    /** Google prelog requests that got an order number, with the number as "orderNo". */
    public synchronized List<Map<String, String>> orders() {
        return new ArrayList<Map<String, String>>(orders);
    }

    /** Google receipts (gameId, signedData, signature, and result). */
    public synchronized List<Map<String, String>> receipts() {
        return new ArrayList<Map<String, String>>(receipts);
    }

    /** Carrier (match) receipts as posted, with result. */
    public synchronized List<Map<String, String>> matchDeals() {
        return new ArrayList<Map<String, String>>(matchDeals);
    }

    /** Waits until count requests whose path starts with pathPrefix came; returns those that came. */
    public synchronized List<Request> await(String pathPrefix, int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            List<Request> found = new ArrayList<Request>();
            for (Request request : requests) {
                if (request.path.startsWith(pathPrefix)) {
                    found.add(request);
                }
            }
            long left = end - System.currentTimeMillis();
            if (found.size() >= count || left <= 0) {
                return found;
            }
            wait(left);
        }
    }

    // ---- serving ----

    @Override
    protected void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        String query = rawQuery == null ? "" : rawQuery;
        String body = new String(body(exchange), StandardCharsets.UTF_8);
        synchronized (this) {
            requests.add(new Request(method, path, query, body));
            notifyAll();
        }
        if (path.startsWith(ICON_PATH) && path.endsWith(".png")) {
            send(exchange, 200, "image/png", png(path));
            return;
        }
        String key = keyOf(path);
        if (key == null) {
            send(exchange, 404, "text/plain", ("no " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (!method.equals(POSTS.contains(key) ? "POST" : "GET")) {
            send(exchange, 405, "text/plain", (method + " not allowed on " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (PAGES.contains(key)) {
            synchronized (this) {
                pages.add(path + (query.isEmpty() ? "" : "?" + query));
            }
            send(exchange, 200, "text/html; charset=utf-8", page(key, path, form(query)).getBytes(StandardCharsets.UTF_8));
            return;
        }
        Object answer;
        try {
            answer = answer(key, path.substring(path(key).length()), form(query), body);
        } catch (IllegalArgumentException e) {
            send(exchange, 400, "text/plain", ("bad request: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String json = toJson(answer).replace("{host}", host());
        send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    /** The PATH_* key whose path this is; a path ending in "/" takes arguments after it. */
    private String keyOf(String path) {
        for (String key : config.stringPropertyNames()) {
            String value = config.getProperty(key);
            if (key.startsWith("PATH_") && (path.equals(value) || value.endsWith("/") && path.startsWith(value))) {
                return key;
            }
        }
        return null;
    }

    private synchronized Object answer(String key, String args, Map<String, String> query, String body) {
        if (key.equals("PATH_GET_GAME_ENV")) {
            return gameEnv(query);
        } else if (key.equals("PATH_GETPGID")) {
            return pgid(form(body));
        } else if (key.equals("PATH_UPLOAD_LOGININFO")) {
            return uploadLoginInfo(form(body));
        } else if (key.equals("PATH_CORUNNING_TOKEN")) {
            return corunningToken(query);
        } else if (key.equals("PATH_CORUNNING_LOGIN")) {
            return corunningLogin(form(body));
        } else if (key.equals("PATH_GAMECARD_LIST")) { // gameId*platform*simOperator*gid
            return isGame(args.split("\\*", -1)[0]) ? data.get("gamecards") : new ArrayList<Object>();
        } else if (key.equals("PATH_PRODUCT_LIST")) { // gameId*serverId*roleId
            return isGame(args.split("\\*", -1)[0]) ? data.get("products") : new ArrayList<Object>();
        } else if (key.equals("PATH_PAYMENT_LIST")) { // gameId*productNo*platform*simOperator*gid
            String[] parts = args.split("\\*", -1);
            Object ways = parts.length > 1 && isGame(parts[0]) ? payments().get(parts[1]) : null;
            return ways == null ? new ArrayList<Object>() : ways;
        } else if (key.equals("PATH_GOOGLE_PRELOG")) {
            return prelog(jsonFields(body));
        } else if (key.equals("PATH_GOOGLE_DEAL_NEW")) {
            return dealNew(jsonFields(body));
        } else if (key.equals("PATH_MATCH_DEAL")) {
            return matchDeal(jsonFields(body));
        } else if (key.equals("PATH_BUTTON_BAR_INFO")) {
            return buttonBar(jsonFields(body));
        }
        throw new IllegalArgumentException("no answer for " + key);
    }

    private Map<String, Object> gameEnv(Map<String, String> query) {
        String gameId = value(query, "game_id");
        if (!isGame(gameId)) {
            return code("-101", "查無此遊戲: " + gameId);
        }
        Map<String, Object> answer = code("-100", "OK");
        answer.put("ENV_ADDRESS", host());
        if (updateUrl != null) {
            answer.put("UPDATE_URL", updateUrl);
            answer.put("UPDATE_REASON", updateReason == null ? "" : updateReason);
            answer.put("ENFORCE_UPDATE", enforceUpdate ? "Y" : "N");
        }
        return answer;
    }

    private Map<String, Object> pgid(Map<String, String> form) {
        String deviceId = value(form, "deviceId");
        String gid = value(form, "gid");
        if (!isGame(value(form, "gameId"))) {
            return code("-101", "查無此遊戲: " + value(form, "gameId"));
        }
        if (deviceId.isEmpty()) {
            return code("-102", "deviceId 為空");
        }
        if (!verified(form.get("verify"), 5, 15, "myplay1_" + deviceId + "_" + gid + "_" + value(form, "gameId")
                + "_" + value(form, "logintime") + "_" + privateKey)) {
            return code("-104", "驗證碼錯誤");
        }
        Account account;
        if (gid.isEmpty()) {
            account = newAccount(deviceId, randomText(8), false);
        } else {
            account = accounts.get(gid);
            if (account == null || !account.password.equals(value(form, "pwd"))) {
                return code("-103", "帳號或密碼錯誤");
            }
        }
        Map<String, Object> answer = code("-100", "OK");
        answer.put("pgid", account.gid);
        answer.put("token", randomText(32));
        answer.put("isBundling", account.bundling);
        answer.put("pwd", account.password);
        return answer;
    }

    private Map<String, Object> uploadLoginInfo(Map<String, String> form) {
        if (!verified(form.get("verify"), 5, 15, "myplay1_" + value(form, "deviceId") + "_" + value(form, "gid")
                + "_" + value(form, "gameId") + "_" + value(form, "logintime") + "_" + privateKey)) {
            return code("-104", "驗證碼錯誤");
        }
        loginInfos.add(form);
        return code("-100", "OK");
    }

    private Map<String, Object> corunningToken(Map<String, String> query) {
        String user = value(query, "PARTNER_ID") + ":" + value(query, "USER_ID");
        if (!isGame(value(query, "GAME_ID"))) {
            return code("-101", "查無此遊戲: " + value(query, "GAME_ID"));
        }
        if (value(query, "USER_ID").isEmpty()) {
            return code("-102", "USER_ID 為空");
        }
        String token = randomText(32);
        lineTokens.put(user, token);
        Map<String, Object> answer = code("-100", "OK");
        answer.put("TOKEN", token);
        return answer;
    }

    private Map<String, Object> corunningLogin(Map<String, String> form) {
        String userId = value(form, "USER_ID");
        String user = value(form, "PARTNER_ID") + ":" + userId;
        if (!isGame(value(form, "GAME_ID"))) {
            return code("-101", "查無此遊戲: " + value(form, "GAME_ID"));
        }
        String token = lineTokens.get(user);
        if (userId.isEmpty() || token == null || !token.equals(form.get("TOKEN"))) {
            return code("-105", "TOKEN 無效");
        }
        if (!verified(form.get("VERIFY_CODE"), 3, 11, userId + token + privateKey + value(form, "PWD")
                + value(form, "DEVICE_ID"))) {
            return code("-104", "驗證碼錯誤");
        }
        String gid = lineGids.get(user);
        if (gid == null) {
            String pwd = value(form, "PWD");
            gid = newAccount(value(form, "DEVICE_ID"), pwd.isEmpty() ? randomText(8) : pwd, true).gid;
            lineGids.put(user, gid);
        }
        Map<String, Object> answer = code("-100", "OK");
        answer.put("PGID", gid);
        return answer;
    }

    private Map<String, Object> prelog(Map<String, String> fields) {
        String productNo = value(fields, "productNo");
        if (!isGame(value(fields, "gameId"))) {
            return result("-101", "查無此遊戲: " + value(fields, "gameId"));
        }
        Map<String, Object> product = product(productNo);
        if (product == null) {
            return result("-106", "查無此商品: " + productNo);
        }
        if (!"Y".equals(product.get("allowed"))) {
            return result("-106", String.valueOf(product.get("UnAllowedMsg")));
        }
        String orderNo = value(fields, "gameId") + String.format(Locale.US, "%08d", ++orderCount);
        fields.put("orderNo", orderNo);
        orders.add(fields);
        return result("-100", orderNo);
    }

    private Map<String, Object> dealNew(Map<String, String> fields) {
        Map<String, Object> purchase = null;
        try {
            Object parsed = parseJson(value(fields, "signedData"));
            if (parsed instanceof Map) {
                purchase = cast(parsed);
            }
        } catch (IllegalArgumentException e) {
            purchase = null;
        }
        Map<String, Object> answer;
        if (!isGame(value(fields, "gameId"))) {
            answer = result("-101", "查無此遊戲: " + value(fields, "gameId"));
        } else if (purchase == null || text(purchase.get("purchaseToken")).isEmpty()) {
            answer = result("-107", "收據無效");
        } else {
            answer = result("-100", "購買 " + text(purchase.get("productId")) + " 成功，訂單 "
                    + text(purchase.get("orderId")) + " 已入帳");
        }
        fields.put("result", String.valueOf(answer.get("result")));
        receipts.add(fields);
        return answer;
    }

    private Map<String, Object> matchDeal(Map<String, String> fields) {
        String transNo = value(fields, "transNo");
        Map<String, Object> answer = transNo.isEmpty() ? result("-102", "transNo 為空")
                : result("-100", "交易 " + transNo + " 已完成，點數將轉入遊戲");
        fields.put("result", String.valueOf(answer.get("result")));
        matchDeals.add(fields);
        return answer;
    }

    private Map<String, Object> buttonBar(Map<String, String> fields) {
        String gameId = value(fields, "GAME_ID");
        if (!isGame(gameId)) {
            return code("-101", "查無此遊戲: " + gameId);
        }
        if (!verified(fields.get("VERIFY_CODE"), 5, 15, "myplay1_" + value(fields, "PGID") + "_" + gameId + "_"
                + value(fields, "TIME") + "_" + privateKey)) {
            return code("-104", "驗證碼錯誤");
        }
        Map<String, Object> answer = code("-100", "OK");
        answer.putAll(cast(data.get("buttonBar")));
        return answer;
    }

    private String page(String key, String path, Map<String, String> query) {
        String title = "myPlay " + key.substring("PATH_".length()).toLowerCase(Locale.US).replace('_', ' ');
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
                .append(escape(title)).append("</title></head>\n<body><h1>").append(escape(title))
                .append("</h1>\n<p>").append(escape(path)).append("</p>\n<table>\n");
        for (Map.Entry<String, String> entry : query.entrySet()) {
            html.append("<tr><th>").append(escape(entry.getKey())).append("</th><td>")
                    .append(escape(entry.getValue())).append("</td></tr>\n");
        }
        return html.append("</table></body></html>\n").toString();
    }

    // ---- helpers ----

    private boolean isGame(String gameId) {
        return !gameId.isEmpty() && gameId.equals(data.get("gameId"));
    }

    private Map<String, Object> payments() {
        return cast(data.get("payments"));
    }

    private Map<String, Object> product(String productNo) {
        for (Object product : (List<?>) data.get("products")) {
            Map<String, Object> fields = cast(product);
            if (productNo.equals(fields.get("productNo"))) {
                return fields;
            }
        }
        return null;
    }

    private Account newAccount(String deviceId, String password, boolean bundling) {
        Account account = new Account(String.valueOf(10000000 + ++gidCount), password, deviceId, bundling);
        accounts.put(account.gid, account);
        return account;
    }

    /** True when no private key is set, or the code is md5(pattern)[from, to) in upper case. */
    private boolean verified(String code, int from, int to, String pattern) {
        return privateKey == null || md5(pattern).substring(from, to).toUpperCase(Locale.US).equals(code);
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String randomText(int length) {
        String letters = "abcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(letters.charAt(random.nextInt(letters.length())));
        }
        return text.toString();
    }

    private static Map<String, Object> code(String code, String message) {
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("RETURN_CODE", code);
        answer.put("RETURN_MSG", message);
        return answer;
    }

    private static Map<String, Object> result(String result, String description) {
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("result", result);
        answer.put("resultDes", description);
        return answer;
    }

    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object map) {
        return (Map<String, Object>) map;
    }

    /** A JSON object body as name -> text (nested values as JSON). */
    private static Map<String, String> jsonFields(String body) {
        Object parsed = parseJson(body);
        if (!(parsed instanceof Map)) {
            throw new IllegalArgumentException("not a JSON object");
        }
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (Map.Entry<String, Object> entry : cast(parsed).entrySet()) {
            Object value = entry.getValue();
            fields.put(entry.getKey(), value instanceof Map || value instanceof List ? toJson(value) : text(value));
        }
        return fields;
    }

    private static byte[] png(String path) throws IOException {
        BufferedImage image = new BufferedImage(24, 24, BufferedImage.TYPE_INT_RGB);
        int rgb = path.hashCode() & 0xffffff;
        for (int y = 0; y < 24; y++) {
            for (int x = 0; x < 24; x++) {
                image.setRGB(x, y, x < 2 || y < 2 || x > 21 || y > 21 ? 0xffffff : rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;");
    }
}
