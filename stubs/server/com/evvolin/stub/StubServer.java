/*
 * Stand-in for the lending platform's REST server, which does not exist here (README, "Stand-ins").
 * It keeps accounts, projects, debts, money and the rest in memory (Store) and computes every reply
 * from that state and the request. Replies have the shape the app reads: result_code,
 * result_message, result_object, result_list, result_page_count.
 * Run alone: see README; tests start it in-process with StubServer.shared().
 */
package com.evvolin.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

public class StubServer {
    /** Answers one request: a JSON reply, or raw bytes (images, PDF files) as byte[]. */
    public interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** Thrown by a handler to answer at once with the given reply (e.g. an invalid token). */
    public static class Reply extends RuntimeException {
        final JSONObject json;

        public Reply(int code, String message) {
            super(message);
            json = fail(code, message);
        }
    }

    private static StubServer shared;

    public final Store store = new Store();
    public InfoRoutes info;
    public MoneyRoutes money;
    public OfcRoutes ofc;
    public WxRoutes wx;
    public RewardRoutes reward;
    private final KeyPair keys;
    private final List<Object[]> routes = new ArrayList<>();
    private HttpServer http;

    public StubServer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        new UserRoutes(this);
        new SecurityRoutes(this);
        new WxRoutes(this);
        new HomeRoutes(this);
        new InfoRoutes(this);
        money = new MoneyRoutes(this);
        new PortfolioRoutes(this);
        new DebtRoutes(this);
        new OfcRoutes(this);
        new RewardRoutes(this);
        new InvestRoutes(this);
        new ProfileRoutes(this);
    }

    /** Registers a handler for a method and a path such as "rest/projects/{id}/estimate". */
    public void route(String method, String path, Handler handler) {
        Pattern pattern = Pattern.compile(path.replaceAll("\\{[a-z_]+\\}", "([^/]*)"));
        routes.add(new Object[]{method, pattern, handler});
    }

    public String publicKey() {
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    /** Decrypts a field that the app encrypted with publicKey(); "" when it is not RSA text. */
    public String decrypt(String base64) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    public StubServer start(int port) throws Exception {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.createContext("/", this::serve);
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /**
     * One server per JVM for tests: started on a free loopback port, with the app's settings
     * (evvolin.base_url, evvolin.rsa_public_key, evvolin.wx_api_url) pointed at it.
     */
    public static synchronized StubServer shared() {
        if (shared == null) {
            try {
                shared = new StubServer().start(0);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            shared.applySettings();
        }
        return shared;
    }

    public void applySettings() {
        System.setProperty("evvolin.base_url", baseUrl());
        System.setProperty("evvolin.rsa_public_key", publicKey());
        System.setProperty("evvolin.wx_api_url", baseUrl() + "wx/");
    }

    private void serve(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getRawPath().substring(1);
            Map<String, String> params = new HashMap<>();
            parse(exchange.getRequestURI().getRawQuery(), params);
            String method = exchange.getRequestMethod();
            if ("POST".equals(method)) {
                parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
            }
            Object body = null;
            for (Object[] route : routes) {
                Matcher m = ((Pattern) route[1]).matcher(path);
                if (route[0].equals(method) && m.matches()) {
                    String[] groups = new String[m.groupCount()];
                    for (int i = 0; i < groups.length; i++) {
                        groups[i] = m.group(i + 1);
                    }
                    Req req = new Req(this, method, path, groups, params);
                    try {
                        body = ((Handler) route[2]).handle(req);
                    } catch (Reply reply) {
                        body = reply.json;
                    }
                    break;
                }
            }
            if (body == null) {
                System.out.println("[stub] no route: " + method + " " + path);
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else if (body instanceof byte[]) {
                send(exchange, 200, "application/octet-stream", (byte[]) body);
            } else if (body instanceof String) {
                send(exchange, 200, "text/html; charset=utf-8", ((String) body).getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Query strings from the app are not URL-encoded (amounts keep their commas), form bodies are;
     * a literal "+" in a query is kept, so Base64 values survive either way.
     */
    private static void parse(String text, Map<String, String> into) throws Exception {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value.replace("+", "%2B"), "UTF-8"));
        }
    }

    // ---- replies ----

    public static JSONObject fail(int code, String message) {
        JSONObject json = new JSONObject();
        try {
            json.put("result_code", code).put("result_message", message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    public static JSONObject ok(String message) {
        return fail(0, message);
    }

    public static JSONObject ok(String message, JSONObject object) throws Exception {
        return ok(message).put("result_object", object);
    }

    /** One page of 12 rows (page numbers from 1); an empty list answers Store.NOT_FOUND. */
    public static JSONObject page(List<JSONObject> rows, int page) throws Exception {
        int pages = (rows.size() + 11) / 12;
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * 12; i >= 0 && i < Math.min(rows.size(), page * 12); i++) {
            list.put(rows.get(i));
        }
        JSONObject json = rows.isEmpty() ? fail(Store.NOT_FOUND, "暂无记录") : ok("");
        return json.put("result_list", list).put("result_page_count", pages);
    }

    /** A plain HTML page as the app's web views show it: code 0 and result_object.content. */
    public static JSONObject html(String title, String body) throws Exception {
        return ok(title, new JSONObject().put("content", "<h3>" + title + "</h3>" + body));
    }

    public static JSONObject obj(Object... keysAndValues) throws Exception {
        JSONObject json = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            json.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return json;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        StubServer server = new StubServer().start(port);
        System.out.println("[stub] listening on " + server.baseUrl());
        System.out.println("[stub] evvolin.rsa_public_key=" + server.publicKey());
    }
}
