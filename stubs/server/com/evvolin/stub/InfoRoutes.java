// Part of the stand-in REST server (see StubServer): app version, platform pages, notices and media news,
// the app's share texts and the invest diary.
package com.evvolin.stub;

import static com.evvolin.stub.StubServer.fail;
import static com.evvolin.stub.StubServer.html;
import static com.evvolin.stub.StubServer.obj;
import static com.evvolin.stub.StubServer.ok;
import static com.evvolin.stub.StubServer.page;

import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.List;

/**
 * Answers the info routes from built-in texts and the in-memory Store. The version check always
 * offers latestVersion, and each page and disclosure route returns one fixed paragraph. Contracts
 * come back as small one-page PDFs, generated on each request from the user's phone, the project
 * id and the current time. News and media lists and details are read from Store's notices and
 * media, whose fields are both kept under media_ keys.
 */
public class InfoRoutes {
    /** The newest app version the stand-in offers, as the app numbers it (version name without dots). */
    public int latestVersion = 20190221;

    public InfoRoutes(StubServer s) {
        Store st = s.store;
        s.info = this;
        s.route("GET", "rest/appVersion", r -> ok("发现新版本 " + latestVersion + "，是否立即更新？",
                obj("v", latestVersion, "url", s.baseUrl() + "download/evvolin-" + latestVersion + ".apk")));
        String[][] pages = {
                {"ua", "注册协议", "<p>用户在注册前应仔细阅读本协议，注册即表示同意本协议全部条款。</p>"},
                {"h92", "风险揭示书", "<p>出借有风险，决策需谨慎。借款人可能无法按期还款。</p>"},
                {"about", "平台介绍", "<p>平台为出借人与借款人提供信息撮合服务。</p>"},
                {"bankCustody", "银行存管", "<p>用户资金由存管银行独立存管，平台不触碰资金。</p>"},
                {"h7", "划转资金协议", "<p>用户授权存管银行按指令划转资金。</p>"},
                {"h96", "出借风险与限额", "<p>单一借款人借款余额不超过规定限额。</p>"},
                {"ofcDesc", "什么是OFC", "<p>OFC是线下金融服务中心，为出借人提供面对面服务。</p>"}};
        for (String[] p : pages) {
            s.route("GET", "rest/pages/" + p[0], r -> html(p[1], p[2]));
        }
        s.route("GET", "rest/pages/debtRule", r -> "3".equals(r.p("type"))
                ? html("转让规则", "<p>持有满30天的债权可申请转让，转让手续费为转让金额的0.5%。</p>")
                : html("出让规则", "<p>项目出让按原项目利率计息，出让成功后资金实时到账。</p>"));
        String[][] disclosure = {{"statement", "信披声明"}, {"control", "备案信息"}, {"info", "组织信息"}, {"audit", "审核信息"},
                {"issues", "重大事项"}, {"partners", "合作伙伴"}, {"management", "经营信息"}};
        for (String[] d : disclosure) {
            s.route("GET", "rest/disclosure/" + d[0], r -> html(d[1], "<p>平台" + d[1] + "按监管要求公开披露。</p>"));
        }
        s.route("GET", "h5/disclosure", r -> "<html><body><h3>运营数据</h3><p>注册用户 " + st.users.size()
                + " 人，在售项目 " + st.projects.size() + " 个。</p></body></html>");
        s.route("GET", "rest/news", r -> page(rows(st.notices, "news_"), r.page()));
        s.route("GET", "rest/media", r -> page(rows(st.media, "media_"), r.page()));
        s.route("GET", "rest/news/{id}", r -> detail(s, st.notices, r.id(0), "news"));
        s.route("GET", "rest/media/{id}", r -> detail(s, st.media, r.id(0), "media"));
        s.route("GET", "rest/my/contract/common/{n}", r -> pdf("Contract " + r.groups[0], "Lender: " + r.user().phone,
                "Project: " + r.p("id"), "Date: " + Store.now()));
        s.route("GET", "rest/my/contract/la", r -> pdf("Identity authentication agreement", "User: " + r.user().phone,
                "Date: " + Store.now()));
        s.route("GET", "source/{id}", r -> {
            for (JSONObject m : st.media) {
                if (m.getInt("media_id") == r.id(0)) {
                    return "<html><body><h3>" + m.getString("media_title") + "</h3><p>来源：" + m.getString("media_source") + "</p>"
                            + m.getString("media_content") + "</body></html>";
                }
            }
            return null;
        });
        s.route("GET", "rest/shareApp", r -> {
            String link = invite(s, st.byToken(r.p("token")));
            return ok("", obj("share_title", "示例平台邀您一起出借", "share_content", "已有" + st.users.size() + "位用户在示例平台出借，在售项目"
                    + st.projects.size() + "个", "recommend_url", link, "sms_url", link, "share_pic", s.baseUrl() + "img/share.png"));
        });
        s.route("GET", "rest/my/investDiary", r -> {
            Store.User u = r.user();
            int count = 0;
            BigDecimal total = BigDecimal.ZERO;
            synchronized (st) {
                for (JSONObject i : st.investments) {
                    if (i.getInt("user_id") == u.id && i.getInt("status") >= 1 && i.getInt("status") <= 4) {
                        count++;
                        total = total.add(new BigDecimal(i.get("amount").toString()));
                    }
                }
            }
            String summary = "我在示例平台已出借" + count + "笔，累计出借" + Store.money(total) + "元";
            return ok("", obj("shareTitle", RewardRoutes.mask(u.phone) + "的出借日记", "shareContent", summary,
                    "recommendUrl", invite(s, u), "sharePic", s.baseUrl() + "img/share.png", "content", "<h3>出借日记</h3><p>注册时间："
                            + u.registerTime + "</p><p>" + summary + "</p><p>账户余额：" + Store.money(u.balance) + "元</p>"
                            + "<a href=\"evvolin://shareDiary\">分享日记</a> <a href=\"evvolin://index\">继续出借</a>"));
        });
    }

    /** The sign-up link that a user shares: it carries the user's referral code (the phone). */
    private static String invite(StubServer s, Store.User u) {
        return s.baseUrl() + "register" + (u == null ? "" : "?referrer=" + u.phone);
    }

    /** A one-page PDF with the given lines (Helvetica, so ASCII text only). */
    public static byte[] pdf(String... lines) {
        StringBuilder text = new StringBuilder("BT /F1 14 Tf 50 780 Td 20 TL");
        for (String line : lines) {
            text.append(" (").append(line.replaceAll("[()\\\\]", "")).append(") '");
        }
        text.append(" ET");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer << /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    /** List rows (notices are read under news_ keys, media under media_ keys), without the content. */
    private static List<JSONObject> rows(List<JSONObject> items, String prefix) throws Exception {
        List<JSONObject> rows = new java.util.ArrayList<>();
        for (JSONObject m : items) {
            JSONObject row = new JSONObject();
            for (String key : new String[]{"id", "title", "time", "source"}) {
                row.put(prefix + key, m.get("media_" + key));
            }
            rows.add(row);
        }
        return rows;
    }

    private static JSONObject detail(StubServer s, List<JSONObject> items, int id, String kind) throws Exception {
        for (JSONObject m : items) {
            if (m.getInt("media_id") == id) {
                boolean hasSource = !m.getString("media_source").isEmpty();
                return ok("", new JSONObject(m.toString())
                        .put("share_url", s.baseUrl() + kind + "/" + id)
                        .put("share_pic", s.baseUrl() + "img/share.png")
                        .put("media_source_url", hasSource ? s.baseUrl() + "source/" + id : ""));
            }
        }
        return fail(Store.ERROR, "内容不存在");
    }
}
