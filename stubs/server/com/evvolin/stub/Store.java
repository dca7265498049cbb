// Part of the stand-in REST server (see StubServer): the in-memory state that replies are computed from.
package com.evvolin.stub;

import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Store {
    // result codes, the same values as com.evvolin.util.AppUtils
    public static final int OK = 0, ERROR = 1, FLAG_TWO = 2, WX_UNBOUND = 3, NEED_XW = 5, XW_PASSWORD = 6,
            BAD_REQUEST = 400, UNAUTHORIZED = 401, NOT_FOUND = 404;

    private static final SecureRandom RANDOM = new SecureRandom();

    public static class User {
        public int id;
        public String phone, password, realName = "", idCode = "", bankCard = "", token = "";
        /** 0: password reset by phone alone; 1: also real name and ID; 2: also the bank card. */
        public int userType;
        public String wxOpenId = "", wxName = "", referrer = "";
        public final String registerTime = now();
        /** Bank custody (depository) account: 0 not opened, 1 opened. Risk assessment: 0 not taken, 1 taken. */
        public int xwStatus, riskStatus;
        public String riskType = "";
        /** Other per-user facts of one area (profile fields, settings…), by the reply key that shows them. */
        public final JSONObject info = new JSONObject();
        /** Cash that can be invested or withdrawn; recharge-card and red-bag money kept apart. */
        public BigDecimal balance = BigDecimal.ZERO, cardBalance = BigDecimal.ZERO, bonusBalance = BigDecimal.ZERO;
        /** Site messages: rows with a "read" flag (0/1). */
        public final List<JSONObject> messages = new ArrayList<>();
        /** Fund flow, newest last: rows made by Store.move. */
        public final List<JSONObject> flows = new ArrayList<>();
        /** Coupons, bank cards and shipping addresses of the user, as the replies list them. */
        public final List<JSONObject> coupons = new ArrayList<>(), banks = new ArrayList<>(), addresses = new ArrayList<>();
    }

    /**
     * Investments of all users: invest_id, user_id, project_id, kind ("project" or "debt", with
     * debt_id), amount, status (0 confirmed and unpaid, 1 paid and holding, 2 repaid, 3 listed for
     * transfer, 4 transferred, 5 cancelled), coupon_id, invest_time.
     */
    public final List<JSONObject> investments = new ArrayList<>();
    private int lastId = 5000;

    public final List<User> users = new ArrayList<>();
    /** Captcha text per device id, SMS code per phone, as the stand-in made and logged them. */
    public final Map<String, String> captchas = new HashMap<>();
    public final Map<String, String> smsCodes = new HashMap<>();
    public final Map<String, User> resetTokens = new HashMap<>();

    public final List<JSONObject> projects = new ArrayList<>();
    /**
     * Debts for sale: rows with "total" and "sold" amounts; a user's listing also has seller_id
     * and origin_invest_id (the holding put up for sale). DebtRoutes.row gives the list fields.
     */
    public final List<JSONObject> debts = new ArrayList<>();
    public final List<JSONObject> ofcs = new ArrayList<>();
    public final List<JSONObject> notices = new ArrayList<>();
    public final List<JSONObject> media = new ArrayList<>();

    public Store() {
        try {
            seed();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    public static String digits(int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) {
            s.append(RANDOM.nextInt(10));
        }
        return s.toString();
    }

    public static String money(BigDecimal amount) {
        return String.format("%,.2f", amount.setScale(2, RoundingMode.HALF_UP));
    }

    public synchronized User byPhone(String phone) {
        for (User u : users) {
            if (u.phone.equals(phone)) {
                return u;
            }
        }
        return null;
    }

    public synchronized User byToken(String token) {
        for (User u : users) {
            if (!token.isEmpty() && u.token.equals(token)) {
                return u;
            }
        }
        return null;
    }

    public synchronized User addUser(String phone, String password) {
        User u = new User();
        u.id = users.size() + 1;
        u.phone = phone;
        u.password = password;
        users.add(u);
        return u;
    }

    /** A new session token for the user; the old one stops working. */
    public synchronized String newToken(User u) {
        u.token = hex(16);
        return u.token;
    }

    public synchronized String newSms(String phone) {
        String code = digits(6);
        smsCodes.put(phone, code);
        System.out.println("[stub] SMS to " + phone + ": " + code);
        return code;
    }

    /** Checks and uses up the SMS code sent to the phone. */
    public synchronized boolean checkSms(String phone, String code) {
        String sent = smsCodes.get(phone);
        if (sent != null && sent.equals(code)) {
            smsCodes.remove(phone);
            return true;
        }
        return false;
    }

    public synchronized boolean checkCaptcha(String device, String text) {
        String shown = captchas.remove(device);
        return shown != null && shown.equalsIgnoreCase(text.trim());
    }

    public synchronized int nextId() {
        return ++lastId;
    }

    public static String now() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
    }

    /**
     * Changes the user's cash by delta (negative = out) and records it in the fund flow with the
     * keys the app reads (type 2 in, 0 out; invest_flag 2 opens a debt, 1 a project).
     */
    public synchronized JSONObject move(User u, BigDecimal delta, String source, String investId) throws Exception {
        u.balance = u.balance.add(delta);
        JSONObject inv = investId.matches("\\d+") ? investment(Integer.parseInt(investId)) : null;
        JSONObject flow = new JSONObject().put("source", source).put("amount", money(delta.abs()))
                .put("finish_time", now()).put("pay_type", delta.signum() < 0 ? "支出" : "收入")
                .put("type", delta.signum() < 0 ? 0 : 2).put("user_balance", money(u.balance))
                .put("amount_detail", source + " " + money(delta.abs()) + "元").put("invest_id", investId)
                .put("show_info", "").put("invest_flag", inv != null && "debt".equals(inv.optString("kind")) ? 2 : 1);
        u.flows.add(flow);
        return flow;
    }

    public synchronized JSONObject investment(int investId) {
        for (JSONObject i : investments) {
            if (i.optInt("invest_id") == investId) {
                return i;
            }
        }
        return null;
    }

    public synchronized int unread(User u) {
        int n = 0;
        for (JSONObject m : u.messages) {
            n += m.optInt("read") == 0 ? 1 : 0;
        }
        return n;
    }

    public synchronized JSONObject project(int id) {
        for (JSONObject p : projects) {
            if (p.optInt("id") == id) {
                return p;
            }
        }
        return null;
    }

    private void seed() throws Exception {
        String[] names = {"杭州商贸流动资金借款", "宁波制造设备融资", "苏州物流车辆周转", "上海消费分期包", "南京建材供应链",
                "温州外贸订单融资", "合肥农业种植借款", "无锡新能源配套", "绍兴纺织原料采购", "嘉兴餐饮连锁扩店",
                "金华小商品备货", "台州汽配周转", "湖州茶园经营借款", "舟山水产冷链", "丽水民宿装修"};
        for (int i = 0; i < names.length; i++) {
            BigDecimal amount = new BigDecimal(100000 + 50000 * (i % 4));
            BigDecimal invested = amount.multiply(new BigDecimal(i % 3 == 0 ? 0 : 30 * (i % 3))).divide(new BigDecimal(100));
            JSONObject p = new JSONObject()
                    .put("id", 1001 + i)
                    .put("project_name", names[i])
                    .put("project_property", 1 + i % 8)
                    .put("project_category", 1 + i % 15)
                    .put("project_type", 1)
                    .put("project_rate", (8 + i % 5) + ".00")
                    .put("project_rate2", "0.50")
                    .put("project_duration", (3 + 3 * (i % 4)) + "个月")
                    .put("project_credit_level", 2.5 + (i % 5) * 0.5)
                    .put("project_guarantee", "第三方担保")
                    .put("project_status", i == names.length - 1 ? 9 : 2)
                    .put("project_pic_url", "img/project.png")
                    .put("invest_leader", i % 2 == 0 ? "领投人" + (i + 1) : "")
                    .put("borrower_id", 1 + i % 5)
                    .put("gift", i % 4 == 1 ? "定制茶具一套" : "")
                    .put("total", amount)
                    .put("invested", invested);
            projects.add(p);
        }
        // holdings of the first projects offered for transfer: total on sale, sold so far, discount
        for (int i = 0; i < 4; i++) {
            JSONObject p = projects.get(i);
            BigDecimal total = new BigDecimal(20000 + 10000 * i), convert = new BigDecimal(100 * (i % 3));
            debts.add(new JSONObject().put("debt_id", 2001 + i).put("project_id", p.getInt("id"))
                    .put("debt_name", p.getString("project_name") + "-转" + (i + 1))
                    .put("project_guarantee", i == 3 ? "" : p.getString("project_guarantee"))
                    .put("debt_rate", p.getString("project_rate")).put("debt_duration", (60 + 30 * i) + "天")
                    .put("debt_convert", money(convert) + "元")
                    .put("debt_convertrate", convert.multiply(new BigDecimal(100)).divide(total, 2, RoundingMode.HALF_UP) + "%")
                    .put("project_credit_level", p.getDouble("project_credit_level"))
                    .put("debt_status", 1).put("total", total).put("sold", new BigDecimal(5000 * (i % 3))));
        }
        String[] ofcNames = {"钱塘金融服务中心", "甬城理财工作室", "姑苏财富顾问"};
        for (int i = 0; i < ofcNames.length; i++) {
            ofcs.add(new JSONObject().put("ofc_id", 1 + i).put("ofc_name", ofcNames[i])
                    .put("ofc_pic_url", "img/ofc.png").put("ofc_company_name", ofcNames[i] + "有限公司")
                    .put("ofc_work_time", "周一至周五 9:00-17:30").put("ofc_good_rate", (95 + i) + "%")
                    .put("ofc_phone", 88886601 + i).put("ofc_out", i == 2 ? 1 : 0));
        }
        for (int i = 0; i < 14; i++) {
            notices.add(new JSONObject().put("media_id", 1 + i).put("media_title", "平台公告第" + (i + 1) + "期")
                    .put("media_time", String.format("2019-02-%02d", 1 + i)).put("media_source", "")
                    .put("media_content", "<p>平台运营公告第" + (i + 1) + "期：系统运行平稳，感谢您的支持。</p>"));
            media.add(new JSONObject().put("media_id", 101 + i).put("media_title", "媒体报道第" + (i + 1) + "篇")
                    .put("media_time", String.format("2019-01-%02d", 1 + i)).put("media_source", "财经日报")
                    .put("media_content", "<p>媒体报道第" + (i + 1) + "篇：平台的普惠金融实践。</p>"));
        }
    }

    /** A project as the lists show it, with amounts and progress computed from its state. */
    public static JSONObject projectRow(JSONObject p, String base) throws Exception {
        BigDecimal total = new BigDecimal(p.get("total").toString());
        BigDecimal invested = new BigDecimal(p.get("invested").toString());
        int bar = total.signum() == 0 ? 0 : invested.multiply(new BigDecimal(100)).divide(total, 0, RoundingMode.DOWN).intValue();
        JSONObject row = new JSONObject(p.toString());
        row.remove("total");
        row.remove("invested");
        return row.put("project_amount", money(total) + "元")
                .put("project_progress", money(invested) + "/" + money(total))
                .put("project_progress_bar", bar)
                .put("project_pic_url", base + p.getString("project_pic_url"));
    }
}
