// Part of the stand-in REST server (see StubServer): OFCs (list, details, projects, records, comments,
// joining), loan applications and lead investors.
package com.evvolin.stub;

import static com.evvolin.stub.StubServer.fail;
import static com.evvolin.stub.StubServer.html;
import static com.evvolin.stub.StubServer.obj;
import static com.evvolin.stub.StubServer.ok;
import static com.evvolin.stub.StubServer.page;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

public class OfcRoutes {
    /** Application states; a loan that was decided becomes CONFIRMED (approved) or CLOSED (rejected) once the borrower confirms. */
    public static final int CLOSED = 0, CONFIRMED = 1, AUDITING = 2, APPROVED = 3, REJECTED = 4;
    /**
     * The stand-in's review: an application (join, loan, leader) is auditing until REVIEW_MS after it
     * was sent ("time", millis); the first read after that decides it. Joins and leaders are approved,
     * a loan is approved up to LOAN_LIMIT and rejected above it.
     */
    public static final long REVIEW_MS = 10 * 60 * 1000;
    public static final BigDecimal LOAN_LIMIT = new BigDecimal(500000);
    private static final String[] LEVELS = {"", "好评", "中评", "差评"};

    /** OFC join and lead-investor applications by user id, loan applications of all users, comments by OFC id. */
    public final Map<Integer, JSONObject> joins = new HashMap<>(), leaders = new HashMap<>();
    public final List<JSONObject> loans = new ArrayList<>();
    public final Map<Integer, List<JSONObject>> comments = new HashMap<>();
    private final Store st;

    public OfcRoutes(StubServer s) throws Exception {
        st = s.store;
        s.ofc = this;
        String[][] skills = {{"资产配置", "稳健理财", "债权出借", "风险评估", "家庭理财", "税务筹划"},
                {"小微融资", "供应链金融", "票据业务"}, {"养老规划", "教育储备", "保险配置", "基金定投"}};
        String[][] honors = {{"2018年度优秀OFC", "金牌理财顾问"}, {"2018年度最佳服务奖"}, {}};
        for (int i = 0; i < st.ofcs.size(); i++) {
            JSONObject o = st.ofcs.get(i);
            o.put("ofc_skill_array", new JSONArray(skills[i % 3])).put("ofc_honor_array", new JSONArray(honors[i % 3]))
                    .put("ofc_desc", o.getString("ofc_name") + "专注于" + skills[i % 3][0] + "等线下金融服务，为出借人提供面对面咨询。");
        }
        s.route("GET", "rest/ofcs", r -> {
            List<JSONObject> rows = new ArrayList<>();
            synchronized (st) {
                for (JSONObject o : st.ofcs) {
                    rows.add(withPic(s, o));
                }
            }
            return page(rows, r.page());
        });
        s.route("GET", "rest/ofcs/{id}", r -> {
            JSONObject o = ofc(r.id(0));
            return o == null ? fail(Store.ERROR, "该OFC不存在") : ok("", withPic(s, o));
        });
        s.route("GET", "rest/ofcs/{id}/projects", r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject p : projectsOf(r.id(0))) {
                rows.add(Store.projectRow(p, s.baseUrl()));
            }
            return page(rows, r.page());
        });
        // paid investments (status 1-4) in the OFC's projects, newest first
        s.route("GET", "rest/ofcs/{id}/records", r -> {
            List<JSONObject> projects = projectsOf(r.id(0)), rows = new ArrayList<>();
            synchronized (st) {
                for (int k = st.investments.size() - 1; k >= 0; k--) {
                    JSONObject inv = st.investments.get(k), p = st.project(inv.optInt("project_id"));
                    int status = inv.optInt("status");
                    if (projects.contains(p) && "project".equals(inv.optString("kind")) && status >= 1 && status <= 4) {
                        rows.add(obj("record_user_name", mask(userById(inv.optInt("user_id"))),
                                "record_project_rate", p.getString("project_rate") + "%",
                                "record_invest_amount", Store.money(new BigDecimal(inv.get("amount").toString())) + "元",
                                "record_invest_time", inv.optString("invest_time")));
                    }
                }
            }
            return page(rows, r.page());
        });
        s.route("GET", "rest/ofcs/{id}/comments", r -> {
            JSONObject o = ofc(r.id(0));
            if (o == null) {
                return fail(Store.ERROR, "该OFC不存在");
            }
            synchronized (st) {
                int[] counts = new int[4];
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject c : commentsOf(r.id(0))) {
                    counts[c.getInt("level")]++;
                    rows.add(0, c);
                }
                JSONObject list = page(rows, r.page());
                return ok("").put("result_list", list.get("result_list")).put("result_page_count", list.get("result_page_count"))
                        .put("result_object", obj("good_count", counts[1], "middle_count", counts[2], "bad_count", counts[3],
                                "good_rate", o.getString("ofc_good_rate")));
            }
        });
        s.route("POST", "rest/my/ofc/{id}/comments", r -> {
            Store.User u = r.user();
            JSONObject o = ofc(r.id(0));
            int level = r.i("comment_level", 0);
            String desc = r.p("comment_desc").trim();
            if (o == null || level < 1 || level > 3 || desc.length() < 10) {
                return fail(Store.ERROR, o == null ? "该OFC不存在" : desc.length() < 10 ? "点评内容要大于10个字" : "请选择点评等级");
            }
            synchronized (st) {
                List<JSONObject> list = commentsOf(r.id(0));
                list.add(obj("level", level, "comment_level", LEVELS[level], "comment_desc", desc, "comment_time", Store.now(),
                        "comment_user_name", mask(u), "comment_source", "来自手机客户端"));
                int good = 0;
                for (JSONObject c : list) {
                    good += c.getInt("level") == 1 ? 1 : 0;
                }
                o.put("ofc_good_rate", good * 100 / list.size() + "%");
            }
            return ok("点评成功，感谢您的反馈");
        });

        // joining the OFC, lead investors and loans need the bank custody (real-name) account
        s.route("GET", "rest/my/ofc/apply", r -> {
            Store.User u = r.user();
            synchronized (st) {
                JSONObject a = review(joins.get(u.id));
                if (u.xwStatus == 0) {
                    return fail(Store.NEED_XW, "请先开通银行存管账户").put("result_object", names(u));
                }
                return a == null ? ok("", names(u)) : fail(Store.FLAG_TWO,
                        a.getInt("status") == AUDITING ? "您的OFC申请正在审核中，请耐心等待" : "恭喜您已通过审核，成为平台OFC");
            }
        });
        s.route("POST", "rest/my/ofc/apply", r -> {
            Store.User u = r.user();
            int files = files(r.p("file"));
            synchronized (st) {
                String error = u.xwStatus == 0 ? "请先开通银行存管账户" : joins.containsKey(u.id) ? "您已提交过申请" : files == 0 ? "请上传申请资料" : null;
                if (error != null) {
                    return fail(u.xwStatus == 0 ? Store.NEED_XW : Store.ERROR, error);
                }
                joins.put(u.id, obj("files", files, "status", AUDITING, "time", System.currentTimeMillis()));
            }
            return ok("申请已提交，请等待审核");
        });

        s.route("GET", "rest/my/loan/apply", r -> {
            Store.User u = r.user();
            synchronized (st) {
                if (u.xwStatus == 0) {
                    return fail(Store.NEED_XW, "请先开通银行存管账户").put("result_object", names(u));
                }
                JSONObject loan = openLoan(u);
                if (loan == null) {
                    return ok("", names(u));
                }
                int status = loan.getInt("status");
                String amount = "您申请的" + Store.money(new BigDecimal(loan.getString("borrow_amount"))) + "元借款";
                if (status == AUDITING) {
                    return fail(status, amount + "正在审核中，请耐心等待");
                }
                return fail(status, status == APPROVED ? amount + "已审核通过，请确认" : "很抱歉，" + amount + "未通过审核：超出可借额度"
                        + Store.money(LOAN_LIMIT) + "元").put("result_object", obj("loan_id", loan.getInt("loan_id")));
            }
        });
        s.route("POST", "rest/my/loan/apply", r -> {
            Store.User u = r.user();
            BigDecimal amount = Req.amount(r.p("borrow_amount"));
            int files = files(r.p("borrow_files"));
            synchronized (st) {
                String error = u.xwStatus == 0 ? "请先开通银行存管账户" : openLoan(u) != null ? "您有尚未完成的借款申请"
                        : amount == null || amount.signum() <= 0 ? "请输入正确的借款金额" : files == 0 ? "请上传借款资料" : null;
                if (error != null) {
                    return fail(u.xwStatus == 0 ? Store.NEED_XW : Store.ERROR, error);
                }
                loans.add(obj("loan_id", st.nextId(), "user_id", u.id, "borrow_amount", amount.toPlainString(),
                        "borrow_use", r.p("borrow_use"), "loan_duration", r.p("loan_duration"), "refund_desc", r.p("refund_desc"),
                        "files", files, "status", AUDITING, "time", System.currentTimeMillis()));
            }
            return ok("借款申请已提交，请等待审核");
        });
        // the borrower takes note of the decision: an approved loan is confirmed, a rejected one closed
        s.route("GET", "rest/my/loan/confirm", r -> {
            Store.User u = r.user();
            synchronized (st) {
                JSONObject loan = openLoan(u);
                if (loan == null || loan.getInt("loan_id") != r.i("loan_id", -1) || loan.getInt("status") == AUDITING) {
                    return fail(Store.ERROR, "该借款申请无需确认");
                }
                loan.put("status", loan.getInt("status") == APPROVED ? CONFIRMED : CLOSED);
                return ok(loan.getInt("status") == CONFIRMED ? "借款已确认" : "已知晓审核结果", names(u));
            }
        });

        s.route("GET", "rest/leaders", r -> {
            StringBuilder list = new StringBuilder();
            synchronized (st) {
                for (JSONObject p : st.projects) {
                    if (!p.optString("invest_leader").isEmpty()) {
                        list.append("<p>").append(p.getString("invest_leader")).append("：领投").append(p.getString("project_name")).append("</p>");
                    }
                }
                for (Map.Entry<Integer, JSONObject> e : leaders.entrySet()) {
                    if (review(e.getValue()).getInt("status") == APPROVED) {
                        list.append("<p>").append(userById(e.getKey()).realName).append("：领投").append(e.getValue().getString("project_name")).append("</p>");
                    }
                }
            }
            return html("领投人/领投机构", list.toString());
        });
        s.route("GET", "rest/leaders/about", r -> html("什么是领投人",
                "<p>领投人是在项目中率先出借、负责尽职调查并跟踪项目的专业出借人或机构，其他出借人可跟投。</p>"));
        s.route("GET", "rest/leaders/apply", r -> html("申请领投", "<p>申请条件：已开通银行存管账户，熟悉所领投项目的行业，能对借款人进行尽职调查。</p>"
                + "<p><a href=\"" + s.baseUrl() + "leaders/apply\">立即申请</a></p>"));
        s.route("GET", "rest/my/leader/apply", r -> {
            Store.User u = r.user();
            synchronized (st) {
                JSONObject a = review(leaders.get(u.id));
                if (u.xwStatus == 0) {
                    return fail(Store.NEED_XW, "请先开通银行存管账户");
                }
                return a == null ? ok("", names(u)) : fail(Store.FLAG_TWO,
                        a.getInt("status") == AUDITING ? "您的领投人申请正在审核中，请耐心等待" : "您已是平台认证领投人");
            }
        });
        s.route("POST", "rest/my/leader/apply", r -> {
            Store.User u = r.user();
            BigDecimal amount = Req.amount(r.p("amount"));
            int files = files(r.p("file"));
            synchronized (st) {
                String error = u.xwStatus == 0 ? "请先开通银行存管账户" : leaders.containsKey(u.id) ? "您已提交过申请"
                        : r.p("project_name").trim().isEmpty() ? "请输入项目名称" : amount == null || amount.signum() <= 0 ? "请输入正确的领投金额"
                        : !r.p("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? "请输入正确的电子邮箱" : files == 0 ? "请上传申请资料" : null;
                if (error != null) {
                    return fail(u.xwStatus == 0 ? Store.NEED_XW : Store.ERROR, error);
                }
                leaders.put(u.id, obj("project_name", r.p("project_name").trim(), "amount", amount.toPlainString(), "email", r.p("email"),
                        "description", r.p("description"), "files", files, "status", AUDITING, "time", System.currentTimeMillis()));
            }
            return ok("申请已提交，请等待审核");
        });
    }

    private static JSONObject withPic(StubServer s, JSONObject o) throws Exception {
        return new JSONObject(o.toString()).put("ofc_pic_url", s.baseUrl() + o.getString("ofc_pic_url"));
    }

    private JSONObject ofc(int id) {
        synchronized (st) {
            for (JSONObject o : st.ofcs) {
                if (o.optInt("ofc_id") == id) {
                    return o;
                }
            }
            return null;
        }
    }

    /** Projects are recommended by the OFCs in turn: project i belongs to OFC i mod (number of OFCs). */
    private List<JSONObject> projectsOf(int ofcId) {
        List<JSONObject> rows = new ArrayList<>();
        synchronized (st) {
            for (int i = 0; i < st.projects.size(); i++) {
                if (st.ofcs.get(i % st.ofcs.size()).optInt("ofc_id") == ofcId) {
                    rows.add(st.projects.get(i));
                }
            }
        }
        return rows;
    }

    private List<JSONObject> commentsOf(int ofcId) {
        return comments.computeIfAbsent(ofcId, k -> new ArrayList<>());
    }

    private Store.User userById(int id) {
        for (Store.User u : st.users) {
            if (u.id == id) {
                return u;
            }
        }
        return null;
    }

    private static String mask(Store.User u) {
        return u == null ? "" : u.phone.substring(0, 3) + "****" + u.phone.substring(u.phone.length() - 4);
    }

    private static JSONObject names(Store.User u) throws Exception {
        return obj("user_name", u.phone, "real_name", u.realName);
    }

    /** The user's loan application that is auditing or decided and not yet confirmed, else null. */
    private JSONObject openLoan(Store.User u) throws Exception {
        for (JSONObject loan : loans) {
            if (loan.getInt("user_id") == u.id && review(loan).getInt("status") >= AUDITING) {
                return loan;
            }
        }
        return null;
    }

    private static JSONObject review(JSONObject a) throws Exception {
        if (a != null && a.getInt("status") == AUDITING && System.currentTimeMillis() - a.getLong("time") >= REVIEW_MS) {
            boolean over = a.has("borrow_amount") && new BigDecimal(a.getString("borrow_amount")).compareTo(LOAN_LIMIT) > 0;
            a.put("status", over ? REJECTED : APPROVED);
        }
        return a;
    }

    /** The number of files in a Base64 zip as the app sends its picked images; 0 when it is none. */
    private static int files(String base64) {
        int n = 0;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(base64)))) {
            while (zip.getNextEntry() != null) {
                n++;
            }
        } catch (Exception e) {
            return 0;
        }
        return n;
    }
}
