/*
 * Part of the stand-in REST server (see StubServer): stands in for WeChat's sign-in service (the
 * WeChat app's authorization and its web API under the evvolin.wx_api_url setting, paths "wx/sns/...").
 * A code issued by authorize() maps to one WeChat user; tokens are made, kept and checked here.
 */
package com.evvolin.stub;

import static com.evvolin.stub.StubServer.obj;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class WxRoutes {
    /** The app as registered with WeChat (the placeholders of com.evvolin.util.WxUtils). */
    public static final String APP_ID = "YOUR_WECHAT_APP_ID", APP_SECRET = "YOUR_WECHAT_APP_SECRET";

    /** A WeChat user: openid (for this app), unionid, nickname. */
    public static class Person {
        public final String openId = "o" + Store.hex(12), unionId = "u" + Store.hex(12), nickname;

        public Person(String nickname) {
            this.nickname = nickname;
        }
    }

    private final Map<String, Person> codes = new HashMap<>(), accessTokens = new HashMap<>(), refreshTokens = new HashMap<>();

    public WxRoutes(StubServer s) {
        s.wx = this;
        s.route("GET", "wx/sns/oauth2/access_token", r -> {
            if (!APP_ID.equals(r.p("appid")) || !APP_SECRET.equals(r.p("secret"))) {
                return error(40125, "invalid appsecret");
            }
            Person p;
            synchronized (this) {
                p = codes.remove(r.p("code"));
            }
            return p == null ? error(40029, "invalid code") : tokens(p).put("unionid", p.unionId);
        });
        s.route("GET", "wx/sns/oauth2/refresh_token", r -> {
            Person p;
            synchronized (this) {
                p = APP_ID.equals(r.p("appid")) ? refreshTokens.remove(r.p("refresh_token")) : null;
            }
            return p == null ? error(40030, "invalid refresh_token") : tokens(p);
        });
        s.route("GET", "wx/sns/userinfo", r -> {
            Person p = person(r.p("access_token"));
            return p == null || !p.openId.equals(r.p("openid")) ? error(40001, "invalid credential")
                    : obj("openid", p.openId, "nickname", p.nickname, "unionid", p.unionId, "sex", 0, "headimgurl", "");
        });
    }

    /** The user agrees in the WeChat app: a new one-time code for the app, kept and logged. */
    public synchronized String authorize(Person p) {
        String code = Store.hex(16);
        codes.put(code, p);
        System.out.println("[stub] WeChat code for " + p.nickname + ": " + code);
        return code;
    }

    /** The WeChat user an access token was issued to, or null. */
    public synchronized Person person(String accessToken) {
        return accessTokens.get(accessToken);
    }

    private synchronized JSONObject tokens(Person p) throws Exception {
        String access = Store.hex(16), refresh = Store.hex(16);
        accessTokens.put(access, p);
        refreshTokens.put(refresh, p);
        return obj("access_token", access, "expires_in", 7200, "refresh_token", refresh, "openid", p.openId,
                "scope", "snsapi_userinfo");
    }

    private static JSONObject error(int code, String message) throws Exception {
        return obj("errcode", code, "errmsg", message);
    }
}
