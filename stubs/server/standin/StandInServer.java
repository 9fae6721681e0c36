// A plain stand-in for the maker's servers (license.example, license-server.example, pay.example and
// weixin.example, over http and https), so that the app's calls get real answers on this machine. It is
// not the maker's server: it knows one app (server.properties), always refuses the licence call and
// makes WeChat orders from the posted order without any payment behind them.
// Start: StandInServer.start() from a test, or main() (see README); needs stubs/hosts and stubs/server.jks.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer implements HttpHandler {
    /**
     * The settings of server.properties. Each Robolectric sandbox loads this class anew, so they live
     * in the JVM's system properties (as "standin.<key>") and every copy of the class sees the same
     * values. Tests may change the newest version here at run time; the server records invite codes
     * here too ("promo.<device id>").
     */
    public static final Properties settings = new Properties() {
        @Override public String getProperty(String key) {
            return System.getProperty("standin." + key);
        }

        @Override public Object setProperty(String key, String value) {
            return System.setProperty("standin." + key, value);
        }
    };

    static {
        Properties p = new Properties();
        String path = System.getProperty("standin.settings", "stubs/server/server.properties");
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
            p.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server: cannot read " + path, e);
        }
        synchronized (System.getProperties()) {
            for (String key : p.stringPropertyNames()) {
                if (settings.getProperty(key) == null) settings.setProperty(key, p.getProperty(key));
            }
        }
    }

    /** Starts the server once per JVM: http on 127.0.0.1:80, https on 127.0.0.1:443. */
    public static synchronized void start() {
        synchronized (System.getProperties()) {
            if (settings.getProperty("started") != null) return;
            try {
                StandInServer handler = new StandInServer();
                HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
                http.createContext("/", handler);
                http.start();
                HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
                https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
                https.createContext("/", handler);
                https.start();
            } catch (Exception e) {
                throw new IllegalStateException("stand-in server: cannot start (ports 80/443 taken or not root?)", e);
            }
            settings.setProperty("started", "true");
        }
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance(new File(System.getProperty("standin.keystore", "stubs/server.jks")), password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    public static void main(String[] args) {
        start();
        System.out.println("stand-in server on 127.0.0.1:80 and :443");
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            String path = ex.getRequestURI().getPath();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (path.equals("/api/Alipay")) {
                String order = weChatOrder(new String(body, StandardCharsets.UTF_8));
                if (order == null) reply(ex, 400, "bad order");
                else reply(ex, 200, order);
                return;
            }
            Map<String, String> form = form(type, body);
            JsonObject o;
            if (path.equals("/CheckVersion.ashx")) o = checkVersion(form);
            else if (path.equals("/UserOperate.ashx")) o = userOperate(form);
            else if (path.equals("/Licence.ashx")) o = licence(form);
            else {
                reply(ex, 404, "not found");
                return;
            }
            reply(ex, 200, o.toString());
        } catch (RuntimeException e) {
            reply(ex, 500, String.valueOf(e));
        }
    }

    private static JsonObject result(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("result_code", code);
        o.addProperty("result_message", message);
        return o;
    }

    private static boolean knownApp(Map<String, String> form) {
        return settings.getProperty("app_id_md5").equals(form.get("app_id_md5"));
    }

    // 0 with the newest version for the known app, 1 otherwise; every field always present
    private static JsonObject checkVersion(Map<String, String> form) {
        boolean known = knownApp(form);
        JsonObject o = known ? result(0, settings.getProperty("version.message")) : result(1, "应用未登记");
        o.addProperty("result_VersionName", known ? settings.getProperty("version.name") : "");
        o.addProperty("result_VersionCode", known ? settings.getProperty("version.code") : "");
        o.addProperty("result_Url", known ? settings.getProperty("version.url") : "");
        return o;
    }

    // modifyPromoCode: the first code of a device is kept; the same again is fine, another is refused
    private static JsonObject userOperate(Map<String, String> form) {
        if (!"modifyPromoCode".equals(form.get("method"))) return result(1, "未知操作");
        if (!knownApp(form)) return result(1, "应用未登记");
        String device = form.get("device_id"), code = form.get("PromoCode");
        if (device == null || device.isEmpty() || code == null || code.isEmpty()) return result(1, "参数不全");
        synchronized (System.getProperties()) {
            String had = settings.getProperty("promo." + device);
            if (had != null && !had.equals(code)) return result(2, "已填写过邀请码，不能更改");
            settings.setProperty("promo." + device, code);
        }
        return result(0, "填写成功");
    }

    // The licence call: this stand-in grants nothing
    private static JsonObject licence(Map<String, String> form) {
        if (!knownApp(form)) return result(10002, "未授权");
        return result(10001, "授权申请已提交，等待审核");
    }

    // An app-pay order for WeChat from the posted order, as a JSON-encoded string
    private static String weChatOrder(String json) {
        JsonObject in;
        try {
            JsonElement e = JsonParser.parseString(json);
            if (!e.isJsonObject()) return null;
            in = e.getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
        String orderId = null;
        for (Map.Entry<String, JsonElement> f : in.entrySet()) {
            if (f.getKey().equalsIgnoreCase("orderid") && f.getValue().isJsonPrimitive()) orderId = f.getValue().getAsString();
        }
        if (orderId == null || orderId.isEmpty()) return null;
        TreeMap<String, String> p = new TreeMap<>();
        p.put("appid", settings.getProperty("wx.appid"));
        p.put("partnerid", settings.getProperty("wx.partnerid"));
        // The prepay id is made here from the order id, whereas WeChat issues it from its unified
        // order call.
        p.put("prepayid", "wx" + md5(orderId).substring(0, 24));
        p.put("package", "Sign=WXPay");
        p.put("noncestr", UUID.randomUUID().toString().replace("-", ""));
        p.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, String> f : p.entrySet()) s.append(f.getKey()).append('=').append(f.getValue()).append('&');
        s.append("key=").append(settings.getProperty("wx.sign_key"));
        JsonObject out = new JsonObject();
        for (Map.Entry<String, String> f : p.entrySet()) out.addProperty(f.getKey(), f.getValue());
        out.addProperty("sign", md5(s.toString()).toUpperCase());
        return new com.google.gson.JsonPrimitive(out.toString()).toString();
    }

    static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                b.append(String.format("%02x", x));
            }
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // The fields of a url-encoded or multipart/form-data body
    static Map<String, String> form(String type, byte[] body) {
        Map<String, String> form = new HashMap<>();
        if (type == null) return form;
        if (type.startsWith("application/x-www-form-urlencoded")) {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) form.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        } else if (type.startsWith("multipart/form-data")) {
            int b = type.indexOf("boundary=");
            if (b < 0) return form;
            String boundary = type.substring(b + 9).replace("\"", "");
            String text = new String(body, StandardCharsets.UTF_8);
            for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
                int head = part.indexOf("\r\n\r\n");
                if (head < 0) continue;
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(part.substring(0, head));
                if (!m.find()) continue;
                String value = part.substring(head + 4);
                if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
                form.put(m.group(1), value);
            }
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int status, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", status == 200 && text.startsWith("{")
                ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
