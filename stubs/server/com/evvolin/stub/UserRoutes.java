// Part of the stand-in REST server (see StubServer): accounts, sessions, captcha, SMS codes, password reset, WeChat binding.
package com.evvolin.stub;

import static com.evvolin.stub.StubServer.fail;
import static com.evvolin.stub.StubServer.ok;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

public class UserRoutes {
    // segments a..g of each digit, as bits
    private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};

    public UserRoutes(StubServer s) {
        Store st = s.store;
        s.route("GET", "rest/verifyImage", r -> captcha(st, r.p("device_id")));
        s.route("POST", "rest/verifyMessage", r -> {
            String phone = r.rsa("phone");
            if (!st.checkCaptcha(r.p("device_id"), r.p("verify_code"))) {
                return fail(Store.ERROR, "图形验证码错误");
            }
            if (st.byPhone(phone) != null) {
                return fail(Store.ERROR, "该手机号已注册");
            }
            st.newSms(phone);
            return ok("验证码已发送");
        });
        s.route("POST", "rest/register", r -> {
            String phone = r.rsa("user_name");
            if (st.byPhone(phone) != null) {
                return fail(Store.ERROR, "该手机号已注册");
            }
            if (!st.checkSms(phone, r.p("sms_code"))) {
                return fail(Store.ERROR, "短信验证码错误");
            }
            st.addUser(phone, r.rsa("password")).referrer = r.p("referrer");
            return ok("注册成功");
        });
        s.route("POST", "rest/login", r -> {
            Store.User u = st.byPhone(r.rsa("user_name"));
            if (u == null || !u.password.equals(r.rsa("password"))) {
                return fail(Store.ERROR, "用户名或密码错误");
            }
            if (r.has("open_id")) {
                WxRoutes.Person p = s.wx.person(r.p("access_token"));
                if (p == null || !p.openId.equals(r.p("open_id"))) {
                    return fail(Store.ERROR, "微信授权已失效，请重新授权");
                }
                u.wxOpenId = p.openId;
                u.wxName = p.nickname;
            }
            return ok(st.newToken(u));
        });
        s.route("POST", "rest/login/wx", r -> {
            for (Store.User u : st.users) {
                if (!r.p("open_id").isEmpty() && u.wxOpenId.equals(r.p("open_id"))) {
                    return ok(st.newToken(u));
                }
            }
            return fail(Store.WX_UNBOUND, "该微信尚未绑定手机号");
        });
        s.route("GET", "rest/login/wxUnbind", r -> {
            Store.User u = r.user();
            u.wxOpenId = "";
            u.wxName = "";
            return ok("解绑成功");
        });
        s.route("GET", "rest/my/logout", r -> {
            r.user().token = "";
            return ok("已退出");
        });
        // the session check answers the current token; updateToken hands out a new one
        s.route("POST", "rest/checkToken", r -> ok(r.user().token));
        s.route("POST", "rest/updateToken", r -> ok(st.newToken(r.user())));

        s.route("POST", "rest/password/step1/verifyMessage", r -> {
            Store.User u = st.byPhone(r.rsa("phone"));
            if (!st.checkCaptcha(r.p("device_id"), r.p("verify_code"))) {
                return fail(Store.ERROR, "图形验证码错误");
            }
            if (u == null) {
                return fail(Store.ERROR, "该手机号未注册");
            }
            st.newSms(u.phone);
            return ok(resetToken(st, u));
        });
        s.route("POST", "rest/password/stepPhone", r -> {
            Store.User u = st.resetTokens.remove(r.p("reset_password_token"));
            if (u == null) {
                return fail(Store.ERROR, "操作已过期，请重新开始");
            }
            if (!st.checkSms(u.phone, r.p("sms_code"))) {
                return fail(Store.FLAG_TWO, "短信验证码错误，请重新获取");
            }
            return ok(resetToken(st, u), StubServer.obj("user_type", u.userType));
        });
        s.route("POST", "rest/password/stepIdCard", r -> {
            Store.User u = st.resetTokens.remove(r.p("reset_password_token"));
            if (u == null) {
                return fail(Store.ERROR, "操作已过期，请重新开始");
            }
            boolean bankOk = u.userType == 1 || u.bankCard.equals(r.rsa("bank_card_no"));
            if (!u.realName.equals(r.rsa("real_name")) || !u.idCode.equalsIgnoreCase(r.rsa("id_code")) || !bankOk) {
                st.resetTokens.put(r.p("reset_password_token"), u);
                return fail(Store.ERROR, "身份信息不符");
            }
            return ok(resetToken(st, u));
        });
        s.route("POST", "rest/password/stepReset", r -> {
            Store.User u = st.resetTokens.remove(r.p("reset_password_token"));
            if (u == null) {
                return fail(Store.ERROR, "操作已过期，请重新开始");
            }
            if (!r.rsa("password").matches("\\w{6,16}")) {
                st.resetTokens.put(r.p("reset_password_token"), u);
                return fail(Store.ERROR, "登录密码为6-16位的字母、数字、下划线的组合");
            }
            u.password = r.rsa("password");
            u.token = "";
            return ok("密码已重置");
        });
    }

    private static String resetToken(Store st, Store.User u) {
        String token = Store.hex(16);
        synchronized (st) {
            st.resetTokens.put(token, u);
        }
        return token;
    }

    /** A new 4-digit captcha for the device, kept and logged, drawn as seven-segment digits. */
    static byte[] captcha(Store st, String device) throws Exception {
        String code = Store.digits(4);
        synchronized (st) {
            st.captchas.put(device, code);
        }
        System.out.println("[stub] captcha for " + device + ": " + code);
        return digitsPng(code, 0xFF1E88E5);
    }

    static byte[] digitsPng(String code, int color) throws Exception {
        BufferedImage img = new BufferedImage(24 * code.length() + 8, 40, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < code.length(); i++) {
            int bits = SEGMENTS[code.charAt(i) - '0'], x = 6 + 24 * i;
            // a, b, c, d, e, f, g as {x, y, width, height}
            int[][] boxes = {{x, 4, 14, 3}, {x + 14, 4, 3, 16}, {x + 14, 20, 3, 16}, {x, 33, 14, 3},
                    {x - 3, 20, 3, 16}, {x - 3, 4, 3, 16}, {x, 19, 14, 3}};
            for (int seg = 0; seg < 7; seg++) {
                if ((bits >> seg & 1) == 1) {
                    for (int dx = 0; dx < boxes[seg][2]; dx++) {
                        for (int dy = 0; dy < boxes[seg][3]; dy++) {
                            img.setRGB(boxes[seg][0] + dx, boxes[seg][1] + dy, color);
                        }
                    }
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
