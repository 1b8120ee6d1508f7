// Stand-in for the carrier's login and payment API that com.solnonia.login and com.solnonia.pt.gamecashflow
// talk to (TWMSession.setServerUrl takes host()): HTTPS on 127.0.0.1, with a self-signed certificate for
// IP 127.0.0.1 that the JDK's keytool makes at start (certificate() gives it to clients that are to trust it).
// Requests are POSTs to https://<host>/<path> with their fields in the query and as a JSON body; every
// answer is JSON with returnCode ("000" ok) and returnDesc:
//   login/entryPhone (phoneNumber): "101" unless 10 digits; else makes a 4-digit code and sends it by SMS
//     from SMS_SENDER as "...: 1234". The SMS network's part, bringing it to the phone, is the caller's:
//     sms() lists what was sent, and pdu(sender, text) is the 3GPP SMS-DELIVER PDU a phone receives.
//   login/verifySms (code, phoneNumber, token, identityType): "102" unless the code is the last one sent to
//     the number; else userId, userName (one per number), identityId (one per token) and a new authCode.
//   payment/payRequest (contentId, orderNo, token, authCode, identityType, userId, identityId): "201"
//     unless the auth code was given for that user, identity, token and identity type; "301" (unpaid)
//     unless a test's setPaid(contentId, price) holds for the content, then the bill: userId, contentId,
//     transNo, contentPrice, paidPrice, payType, status, extraInfo (the orderNo).
//   GET info/service: the terms page; GET facebooklogined: the page Facebook's login returns to.
// Every request is recorded with its fields (requests()).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CarrierServer extends StandInServer {
    public static final String SMS_SENDER = "0900123456";
    private static final char[] PASSWORD = "standin".toCharArray();

    /** One request as received: its path (without the leading "/") and fields, query and JSON body merged. */
    public static final class Request {
        public final String path;
        public final Map<String, String> fields;

        Request(String path, Map<String, String> fields) {
            this.path = path;
            this.fields = fields;
        }
    }

    /** One SMS sent: to the phone number, from SMS_SENDER. */
    public static final class Sms {
        public final String phoneNumber, sender, text;

        Sms(String phoneNumber, String sender, String text) {
            this.phoneNumber = phoneNumber;
            this.sender = sender;
            this.text = text;
        }

        /** The SMS as the phone receives it. */
        public byte[] pdu() {
            return CarrierServer.pdu(sender, text);
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final List<Request> requests = new ArrayList<Request>();
    private final List<Sms> sms = new ArrayList<Sms>();
    private final Map<String, String> codes = new HashMap<String, String>();
    private final Map<String, String> userIds = new HashMap<String, String>();
    private final Map<String, String> identityIds = new HashMap<String, String>();
    /** auth code -> userId, identityId, token, identityType it was given for */
    private final Map<String, List<String>> authCodes = new HashMap<String, List<String>>();
    private final Map<String, Integer> paid = new HashMap<String, Integer>();
    private int transCount;
    private X509Certificate certificate;

    public static void main(String[] args) throws Exception {
        CarrierServer server = new CarrierServer();
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("carrier stand-in on https://" + server.host() + "/");
    }

    /**
     * HTTPS on 127.0.0.1 (port 0: a free one). TLS comes from the first provider: SunJSSE in a process of its
     * own, Conscrypt inside Robolectric. SunJSSE can't serve there: its named-group table asks the first
     * provider (Conscrypt) for the parameters of every EC curve, Conscrypt throws on the binary ones, SunJSSE's
     * class set-up fails in the server's thread, and the client sees its handshake reset.
     */
    @Override
    public CarrierServer start(int port) throws IOException {
        try {
            KeyStore keys = makeKeys();
            certificate = (X509Certificate) keys.getCertificate("carrier");
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
            keyManagers.init(keys, PASSWORD);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), null, random);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            https.createContext("/", this);
            https.start();
            server = https;
            return this;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot set up TLS: " + e, e);
        }
    }

    /** A new EC key and self-signed certificate for IP 127.0.0.1, made by keytool in a PKCS12 file. */
    private static KeyStore makeKeys() throws Exception {
        File file = File.createTempFile("carrier", ".p12");
        file.delete();
        try {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "carrier", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "2",
                    "-dname", "CN=127.0.0.1, O=carrier stand-in", "-ext", "san=ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", new String(PASSWORD),
                    "-keypass", new String(PASSWORD)).redirectErrorStream(true).start();
            String output = new String(readAll(keytool.getInputStream()), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
            KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
            InputStream in = new FileInputStream(file);
            try {
                keys.load(in, PASSWORD);
            } finally {
                in.close();
            }
            return keys;
        } finally {
            file.delete();
        }
    }

    /** 127.0.0.1:port, as TWMSession.setServerUrl takes it. */
    public String host() {
        return "127.0.0.1:" + port();
    }

    @Override
    public String url() {
        return "https://" + host() + "/";
    }

    /** The server's self-signed certificate. */
    public X509Certificate certificate() {
        return certificate;
    }

    // ---- test settings and records ----

    /** PAY of the content is charged at price from now on. */
    public synchronized void setPaid(String contentId, int price) {
        paid.put(contentId, price);
    }

    public synchronized List<Request> requests() {
        return new ArrayList<Request>(requests);
    }

    public synchronized List<Sms> sms() {
        return new ArrayList<Sms>(sms);
    }

    // ---- serving ----

    @Override
    protected void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().replaceFirst("^/", "");
        Map<String, String> fields = form(exchange.getRequestURI().getRawQuery());
        String body = new String(body(exchange), StandardCharsets.UTF_8).trim();
        if (!body.isEmpty()) {
            Object json;
            try {
                json = parseJson(body);
            } catch (IllegalArgumentException e) {
                json = null;
            }
            if (!(json instanceof Map)) {
                send(exchange, 400, "text/plain", "the body is not a JSON object".getBytes(StandardCharsets.UTF_8));
                return;
            }
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) json).entrySet()) {
                fields.put(String.valueOf(entry.getKey()), entry.getValue() == null ? "" : String.valueOf(entry.getValue()));
            }
        }
        synchronized (this) {
            requests.add(new Request(path, fields));
        }
        boolean page = path.equals("info/service") || path.equals("facebooklogined");
        boolean api = path.equals("login/entryPhone") || path.equals("login/verifySms") || path.equals("payment/payRequest");
        if (!page && !api) {
            send(exchange, 404, "text/plain", ("no " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (!method.equals(page ? "GET" : "POST")) {
            send(exchange, 405, "text/plain", (method + " not allowed on " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (page) {
            String title = path.equals("info/service") ? "使用條款與隱私政策" : "Facebook 登入完成";
            send(exchange, 200, "text/html; charset=utf-8", ("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>"
                    + title + "</title></head>\n<body><h1>" + title + "</h1></body></html>\n").getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, Object> answer = path.equals("login/entryPhone") ? entryPhone(fields)
                : path.equals("login/verifySms") ? verifySms(fields) : pay(fields);
        send(exchange, 200, "application/json; charset=utf-8", toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private synchronized Map<String, Object> entryPhone(Map<String, String> fields) {
        String phoneNumber = value(fields, "phoneNumber");
        if (!phoneNumber.matches("\\d{10}")) {
            return answer("101", "門號格式錯誤: " + phoneNumber);
        }
        String code = String.format(Locale.US, "%04d", random.nextInt(10000));
        codes.put(phoneNumber, code);
        sms.add(new Sms(phoneNumber, SMS_SENDER, "您的簡訊驗證碼: " + code));
        return answer("000", "驗證碼已發送至 " + phoneNumber);
    }

    private synchronized Map<String, Object> verifySms(Map<String, String> fields) {
        String phoneNumber = value(fields, "phoneNumber");
        String code = codes.get(phoneNumber);
        if (code == null || !code.equals(value(fields, "code"))) {
            return answer("102", "驗證碼錯誤，請重新輸入");
        }
        codes.remove(phoneNumber);
        String token = value(fields, "token");
        String identityType = value(fields, "identityType");
        String userId = userIds.get(phoneNumber);
        if (userId == null) {
            userId = String.format(Locale.US, "U%08d", userIds.size() + 1);
            userIds.put(phoneNumber, userId);
        }
        String identityId = identityIds.get(identityType + ":" + token);
        if (identityId == null) {
            identityId = identityType + "-" + randomHex(6);
            identityIds.put(identityType + ":" + token, identityId);
        }
        String authCode = randomHex(16);
        List<String> holder = new ArrayList<String>();
        holder.add(userId);
        holder.add(identityId);
        holder.add(token);
        holder.add(identityType);
        authCodes.put(authCode, holder);
        Map<String, Object> answer = answer("000", "驗證成功");
        answer.put("userId", userId);
        answer.put("userName", "用戶" + phoneNumber.substring(phoneNumber.length() - 3));
        answer.put("identityId", identityId);
        answer.put("authCode", authCode);
        return answer;
    }

    private synchronized Map<String, Object> pay(Map<String, String> fields) {
        String contentId = value(fields, "contentId");
        String userId = value(fields, "userId");
        List<String> holder = authCodes.get(value(fields, "authCode"));
        if (holder == null || !holder.get(0).equals(userId) || !holder.get(1).equals(value(fields, "identityId"))
                || !holder.get(2).equals(value(fields, "token")) || !holder.get(3).equals(value(fields, "identityType"))) {
            return answer("201", "授權碼無效，請重新登入");
        }
        Integer price = paid.get(contentId);
        if (price == null) {
            return answer("301", "此門號未開通小額付款，交易未完成");
        }
        Map<String, Object> answer = answer("000", "付款成功");
        answer.put("userId", userId);
        answer.put("contentId", contentId);
        answer.put("transNo", String.format(Locale.US, "T%010d", ++transCount));
        answer.put("contentPrice", Long.valueOf(price));
        answer.put("paidPrice", Long.valueOf(price));
        answer.put("payType", "TELECOM_BILL");
        answer.put("status", "PAID");
        answer.put("extraInfo", value(fields, "orderNo"));
        return answer;
    }

    /**
     * A 3GPP SMS-DELIVER PDU: no service centre address, the sender (digits, "+" for international), the
     * text in UCS-2 (at most 70 characters), the time now.
     */
    public static byte[] pdu(String sender, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00);
        out.write(0x04);
        String digits = sender.replace("+", "");
        out.write(digits.length());
        out.write(sender.startsWith("+") ? 0x91 : 0x81);
        for (int i = 0; i < digits.length(); i += 2) {
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0x0f;
            out.write(high << 4 | (digits.charAt(i) - '0'));
        }
        out.write(0x00);
        out.write(0x08);
        Calendar now = Calendar.getInstance();
        int[] time = {now.get(Calendar.YEAR) % 100, now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND), 0};
        for (int part : time) {
            out.write((part % 10) << 4 | part / 10);
        }
        byte[] data = text.getBytes(StandardCharsets.UTF_16BE);
        // Longer text is refused, where a real network would split it into concatenated parts
        // carrying a user data header.
        if (data.length > 140) {
            throw new IllegalArgumentException("more than 70 characters: " + text);
        }
        out.write(data.length);
        out.write(data, 0, data.length);
        return out.toByteArray();
    }

    private String randomHex(int bytes) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            hex.append(String.format("%02x", random.nextInt(256)));
        }
        return hex.toString();
    }

    private static Map<String, Object> answer(String returnCode, String returnDesc) {
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("returnCode", returnCode);
        answer.put("returnDesc", returnDesc);
        return answer;
    }
}
