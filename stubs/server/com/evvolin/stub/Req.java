// Part of the stand-in REST server (see StubServer): one request with its path groups and params.
package com.evvolin.stub;

import java.math.BigDecimal;
import java.util.Map;

public class Req {
    public final StubServer server;
    public final String method;
    public final String path;
    public final String[] groups;
    private final Map<String, String> params;

    Req(StubServer server, String method, String path, String[] groups, Map<String, String> params) {
        this.server = server;
        this.method = method;
        this.path = path;
        this.groups = groups;
        this.params = params;
    }

    /** A parameter as sent, "" when absent. */
    public String p(String name) {
        String value = params.get(name);
        return value == null ? "" : value;
    }

    public boolean has(String name) {
        return params.containsKey(name);
    }

    public int i(String name, int fallback) {
        try {
            return Integer.parseInt(p(name).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Path group n (from 0) as an int, -1 when it is not a number. */
    public int id(int n) {
        try {
            return Integer.parseInt(groups[n]);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public int page() {
        return Math.max(1, i("page_num", 1));
    }

    /** A field the app RSA-encrypted with the stand-in's public key, decrypted. */
    public String rsa(String name) {
        return server.decrypt(p(name));
    }

    /** An amount as typed in the app ("1,234.50"), or null when it is not a number. */
    public static BigDecimal amount(String text) {
        try {
            return new BigDecimal(text.replace(",", "").trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The signed-in user of the token parameter; answers 401 when there is none. */
    public Store.User user() {
        Store.User user = server.store.byToken(p("token"));
        if (user == null) {
            throw new StubServer.Reply(Store.UNAUTHORIZED, "登录已失效，请重新登录");
        }
        return user;
    }
}
