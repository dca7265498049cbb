// Part of the stand-in REST server (see StubServer): the security centre (password, phone, security questions).
package com.evvolin.stub;

import static com.evvolin.stub.StubServer.fail;
import static com.evvolin.stub.StubServer.obj;
import static com.evvolin.stub.StubServer.ok;

import org.json.JSONArray;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SecurityRoutes {
    public static final List<String> QUESTIONS = Arrays.asList("您母亲的姓名是？", "您父亲的姓名是？", "您配偶的姓名是？",
            "您的出生地是？", "您小学的校名是？", "您最喜欢的电影是？");

    /** Users who passed step 1 of the phone change; who confirmed their questions; their questions and answers. */
    private final Set<Store.User> phoneVerified = new HashSet<>(), confirmed = new HashSet<>();
    private final Map<Store.User, String[]> questions = new HashMap<>();

    public SecurityRoutes(StubServer s) {
        Store st = s.store;
        s.route("POST", "rest/my/security/password", r -> {
            Store.User u = r.user();
            if (!u.password.equals(r.rsa("oldPassword"))) {
                return fail(Store.ERROR, "原登录密码错误");
            }
            if (!r.rsa("newPassword").matches("\\w{6,16}")) {
                return fail(Store.ERROR, "新密码为6-16位的字母、数字、下划线的组合");
            }
            u.password = r.rsa("newPassword");
            u.token = "";
            return ok("修改密码成功");
        });
        s.route("GET", "rest/my/security/phone", r -> ok(masked(r.user().phone)));
        s.route("POST", "rest/my/security/phone/step1/verifyMessage", r -> {
            Store.User u = r.user();
            st.newSms(u.phone);
            return ok("验证码已发送至" + masked(u.phone));
        });
        s.route("POST", "rest/my/security/phone/step1", r -> {
            Store.User u = r.user();
            if (!u.password.equals(r.rsa("password"))) {
                return fail(Store.ERROR, "登录密码错误");
            }
            if (!st.checkSms(u.phone, r.p("sms_code"))) {
                return fail(Store.ERROR, "短信验证码错误");
            }
            synchronized (this) {
                phoneVerified.add(u);
            }
            return ok("验证成功");
        });
        s.route("POST", "rest/my/security/phone/step2/verifyMessage", r -> {
            Store.User u = r.user();
            String phone = r.rsa("phone");
            if (!isVerified(u)) {
                return fail(Store.ERROR, "请先验证原手机号码");
            }
            if (!st.checkCaptcha(r.p("device_id"), r.p("verify_code"))) {
                return fail(Store.ERROR, "图形验证码错误");
            }
            if (st.byPhone(phone) != null) {
                return fail(Store.ERROR, "该手机号已注册");
            }
            st.newSms(phone);
            return ok("验证码已发送");
        });
        s.route("POST", "rest/my/security/phone/step2", r -> {
            Store.User u = r.user();
            String phone = r.rsa("phone");
            if (!isVerified(u) || !u.password.equals(r.rsa("password"))) {
                return fail(Store.ERROR, "请先验证原手机号码");
            }
            if (st.byPhone(phone) != null) {
                return fail(Store.ERROR, "该手机号已注册");
            }
            if (!st.checkSms(phone, r.p("sms_code"))) {
                return fail(Store.ERROR, "短信验证码错误");
            }
            synchronized (this) {
                phoneVerified.remove(u);
            }
            u.phone = phone;
            u.token = "";
            return ok("修改手机号码成功");
        });
        s.route("GET", "rest/my/security/questions/all", r -> {
            r.user();
            JSONArray list = new JSONArray();
            for (int i = 0; i < QUESTIONS.size(); i++) {
                list.put(obj("question_id", i + 1, "question", QUESTIONS.get(i)));
            }
            return ok("").put("result_list", list);
        });
        s.route("POST", "rest/my/security/questions", r -> {
            Store.User u = r.user();
            String[] qa = {r.rsa("q1"), r.rsa("q2"), r.rsa("q3"), r.rsa("a1"), r.rsa("a2"), r.rsa("a3")};
            if (!QUESTIONS.containsAll(Arrays.asList(qa).subList(0, 3)) || new HashSet<>(Arrays.asList(qa).subList(0, 3)).size() < 3
                    || qa[3].isEmpty() || qa[4].isEmpty() || qa[5].isEmpty()) {
                return fail(Store.ERROR, "请选择三个不同的问题并填写答案");
            }
            synchronized (this) {
                if (questions.containsKey(u) && !confirmed.remove(u)) {
                    return fail(Store.ERROR, "请先验证原密码保护问题");
                }
                questions.put(u, qa);
            }
            return ok("密码保护问题设置成功");
        });
        s.route("POST", "rest/my/security/questions/confirm", r -> {
            Store.User u = r.user();
            synchronized (this) {
                String[] qa = questions.get(u);
                if (qa == null) {
                    return fail(Store.ERROR, "您尚未设置密码保护问题");
                }
                if (!qa[3].equals(r.rsa("a1")) || !qa[4].equals(r.rsa("a2")) || !qa[5].equals(r.rsa("a3"))) {
                    return fail(Store.ERROR, "密码保护问题答案错误");
                }
                confirmed.add(u);
            }
            return ok("验证成功");
        });
    }

    private synchronized boolean isVerified(Store.User u) {
        return phoneVerified.contains(u);
    }

    private static String masked(String phone) {
        return phone.substring(0, 3) + "****" + phone.substring(7);
    }
}
