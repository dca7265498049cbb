// Part of the stand-in REST server (see StubServer): profile, avatar, shipping addresses, risk assessment, identity photos, regions, contracts.
package com.evvolin.stub;

import static com.evvolin.stub.StubServer.fail;
import static com.evvolin.stub.StubServer.obj;
import static com.evvolin.stub.StubServer.ok;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Registers HTTP handlers on the given server for a user's profile, avatar upload and fetch,
 * ID-photo submission, contract link, province and city lists, shipping addresses and a risk
 * questionnaire, keeping state in the Store.User fields and its info JSON, while avatars sit in a
 * map locked on itself. Adding and editing an address share fill for checks, and makeDefault marks
 * the chosen address and clears the rest. Submitting the risk test sums the 1-based answers, maps
 * the score through (score - 25) / 12 clamped to 0..4 onto five types, and stores summary lines.
 * Reading or confirming the result fails until a test has been submitted.
 */
public class ProfileRoutes {
    static final String PHONE = "1[3-9]\\d{9}";
    /** The questionnaire: problem, options (the first scores 1 point, the next 2…), advice ending in the advised option. */
    public static final String[][] QUESTIONS = {
            {"您的年龄是？", "60岁以上|51-60岁|41-50岁|31-40岁|18-30岁", ""},
            {"您的家庭年收入约为？", "10万元以下|10-30万元|30-50万元|50-100万元|100万元以上", ""},
            {"可用于出借的资金占您家庭金融资产的比例？", "10%以下|10%-25%|25%-50%|50%以上", ""},
            {"您的出借或投资经验有多久？", "没有经验|1年以内|1-3年|3-5年|5年以上", ""},
            {"您投资过哪些产品？", "仅银行存款|银行理财、国债|基金|股票、网络借贷|期货、外汇等", ""},
            {"您计划的出借期限是？", "3个月以内|3-6个月|6-12个月|1年以上", ""},
            {"您出借的主要目的是？", "资产保值|获得稳定收益|资产稳健增长|获得较高收益|获得高收益", ""},
            {"您能接受的最大本金亏损是？", "不能接受亏损|10%以内|10%-30%|30%-50%|50%以上", ""},
            {"出借出现亏损时，您会？", "立即全部收回|收回部分资金|继续持有|追加出借", ""},
            {"您的职业是？", "无固定职业|退休人员|企事业单位职员|专业人士|企业主", ""},
            {"您的最高学历是？", "高中及以下|大专|本科|硕士|博士", ""},
            {"您目前的负债情况是？", "负债较重|有一定负债|负债较少|没有负债", ""},
            {"您的家庭可支配资产约为？", "10万元以下|10-50万元|50-100万元|100-500万元|500万元以上", ""},
            {"您对收益波动的态度是？", "希望没有波动|小幅波动可接受|中等波动可接受|大幅波动可接受", ""},
            {"您每月收入中用于出借的比例是？", "5%以下|5%-10%|10%-20%|20%-40%|40%以上", ""},
            {"您对网络借贷风险的了解程度是？", "完全不了解|了解很少|一般了解|比较了解|非常了解", ""},
            {"您是否知晓网络借贷的出借人可能损失本金？", "已知晓并愿意承担风险|已知晓但不愿承担风险|不太清楚|不知晓",
                    "出借人须知晓并自行承担本金损失风险，建议选择A"},
            {"您用于出借的资金来源是？", "全部为自有合法资金|部分为借入资金|大部分为借入资金|全部为借入资金",
                    "出借资金须为自有合法资金，建议选择A"},
            {"平台不承诺保本保息，您是否同意？", "同意|基本同意|不太同意|不同意", "平台不承诺出借本金和收益，建议选择A"},
            {"您期望的年化收益是？", "与存款利率相当|4%-6%|6%-8%|8%-10%|10%以上", ""}};
    static final String[] TYPES = {"保守型", "稳健型", "平衡型", "成长型", "进取型"}, LEVELS = {"低", "较低", "中等", "较高", "高"};
    static final String[] REGIONS = {"北京市:北京市", "上海市:上海市", "天津市:天津市", "重庆市:重庆市",
            "浙江省:杭州市,宁波市,温州市,绍兴市,嘉兴市,湖州市,金华市,台州市,丽水市,舟山市,衢州市",
            "江苏省:南京市,苏州市,无锡市,常州市,南通市,扬州市,徐州市", "广东省:广州市,深圳市,珠海市,佛山市,东莞市,中山市",
            "安徽省:合肥市,芜湖市,蚌埠市,安庆市", "福建省:福州市,厦门市,泉州市,漳州市", "山东省:济南市,青岛市,烟台市,潍坊市",
            "湖北省:武汉市,宜昌市,襄阳市", "四川省:成都市,绵阳市,德阳市"};
    static final String[] PROFILE = {"email", "address", "post_code", "emergency_contact", "emergency_phone"};
    /** Uploaded avatars by user id, as decoded from the app's Base64. */
    private final Map<Integer, byte[]> avatars = new HashMap<>();

    public ProfileRoutes(StubServer s) {
        Store st = s.store;
        s.route("GET", "rest/my/info/profile", r -> {
            Store.User u = r.user();
            JSONObject o = obj("real_name", u.realName.isEmpty() ? "未实名" : u.realName, "phone", u.phone,
                    "pic_url", u.info.optString("pic_url"), "id_auth", u.xwStatus, "id_code", u.idCode,
                    "contract_info", "《身份认证协议》", "contract_flag", u.xwStatus == 1 ? 3 : 0);
            for (String k : PROFILE) {
                o.put(k, u.info.optString(k));
            }
            return ok("", o);
        });
        s.route("POST", "rest/my/info/profile", r -> {
            Store.User u = r.user();
            String contact = r.rsa("emergency_contact"), phone = r.rsa("emergency_phone");
            if (!r.p("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return fail(Store.ERROR, "邮箱格式有误，请重新输入");
            }
            if (r.p("address").isEmpty() || !r.p("post_code").matches("\\d{6}")) {
                return fail(Store.ERROR, "联系地址或邮政编码有误");
            }
            if (contact.isEmpty() || !phone.matches(PHONE)) {
                return fail(Store.ERROR, "紧急联系人或手机号有误");
            }
            u.info.put("email", r.p("email")).put("address", r.p("address")).put("post_code", r.p("post_code"))
                    .put("emergency_contact", contact).put("emergency_phone", phone);
            return ok("修改成功");
        });
        s.route("POST", "rest/my/info/avatar", r -> {
            Store.User u = r.user();
            byte[] image = image(r.p("file"));
            if (image == null) {
                return fail(Store.ERROR, "头像上传失败，请选择图片");
            }
            synchronized (avatars) {
                avatars.put(u.id, image);
            }
            u.info.put("pic_url", s.baseUrl() + "avatar/" + u.id + "/" + Store.hex(4) + ".png");
            return ok("头像上传成功");
        });
        s.route("GET", "avatar/{id}/{v}", r -> {
            synchronized (avatars) {
                return avatars.get(r.id(0));
            }
        });
        s.route("POST", "rest/my/info/idAuthPhoto", r -> {
            Store.User u = r.user();
            String name = r.rsa("real_name"), id = r.rsa("id_code").toUpperCase();
            if ("waiting".equals(u.info.optString("id_photo_status"))) {
                return fail(Store.ERROR, "身份认证审核中，请耐心等待");
            }
            if (name.isEmpty() || name.length() > 10) {
                return fail(Store.ERROR, "请输入真实姓名");
            }
            if (!idValid(id)) {
                return fail(Store.ERROR, "身份证号码有误，请重新输入");
            }
            if (image(r.p("card_pros")) == null || image(r.p("card_cons")) == null) {
                return fail(Store.ERROR, "请上传身份证正反面照片");
            }
            u.realName = name;
            u.idCode = id;
            u.info.put("id_photo_status", "waiting");
            return ok("提交成功，请等待审核");
        });
        s.route("GET", "rest/my/contract", r -> {
            Store.User u = r.user();
            return r.i("type", 0) == 1 ? ok(s.baseUrl() + "rest/my/contract/la?token=" + u.token)
                    : fail(Store.ERROR, "合同不存在");
        });
        s.route("GET", "rest/provinceAndCity", r -> {
            JSONArray provinces = new JSONArray(), cities = new JSONArray();
            for (String region : REGIONS) {
                provinces.put(region.split(":")[0]);
                cities.put(new JSONArray(Arrays.asList(region.split(":")[1].split(","))));
            }
            return ok("", obj("province", provinces, "city", cities));
        });
        addresses(s, st);
        risk(s);
    }

    private static void addresses(StubServer s, Store st) {
        s.route("GET", "rest/my/info/addresses", r -> {
            List<JSONObject> a = r.user().addresses;
            return (a.isEmpty() ? fail(Store.NOT_FOUND, "暂无收货地址") : ok(""))
                    .put("result_list", new JSONArray(a)).put("result_page_count", a.isEmpty() ? 0 : 1);
        });
        s.route("POST", "rest/my/info/addresses", r -> {
            Store.User u = r.user();
            JSONObject a = obj("id", st.nextId(), "default_status", 0);
            String error = fill(r, a);
            if (error != null) {
                return fail(Store.ERROR, error);
            }
            u.addresses.add(a);
            if ("1".equals(r.p("default_status")) || u.addresses.size() == 1) {
                makeDefault(u, a);
            }
            return ok("添加成功");
        });
        s.route("POST", "rest/my/info/addresses/{id}", r -> {
            JSONObject a = address(r.user(), r.id(0));
            String error = fill(r, a);
            return error == null ? ok("修改成功") : fail(Store.ERROR, error);
        });
        s.route("POST", "rest/my/info/addresses/{id}/status", r -> {
            Store.User u = r.user();
            makeDefault(u, address(u, r.id(0)));
            return ok("设置成功");
        });
        s.route("POST", "rest/my/info/addresses/{id}/delete", r -> {
            Store.User u = r.user();
            JSONObject a = address(u, r.id(0));
            u.addresses.remove(a);
            if (a.optInt("default_status") == 1 && !u.addresses.isEmpty()) {
                makeDefault(u, u.addresses.get(0));
            }
            return ok("删除成功");
        });
    }

    private static void risk(StubServer s) {
        s.route("GET", "rest/my/info/risk/testing", r -> {
            r.user();
            JSONArray list = new JSONArray();
            for (String[] q : QUESTIONS) {
                list.put(obj("problem", q[0], "answer", q[1], "answer_desc", q[2], "answer_flag", q[2].isEmpty() ? 0 : 1));
            }
            return ok("").put("result_list", list).put("result_page_count", 1);
        });
        s.route("POST", "rest/my/info/risk", r -> {
            Store.User u = r.user();
            JSONArray answers = new JSONArray();
            int score = 0;
            for (int i = 0; i < QUESTIONS.length; i++) {
                int a = r.i("a" + (i + 1), 0);
                if (a < 1 || a > QUESTIONS[i][1].split("\\|").length) {
                    return fail(Store.ERROR, "请把题做完！");
                }
                answers.put(a);
                score += a;
            }
            int t = Math.min(4, Math.max(0, (score - 25) / 12));
            LocalDate today = LocalDate.now();
            u.riskStatus = 1;
            u.riskType = TYPES[t];
            u.info.put("risk_answers", answers).put("risk_scores", String.valueOf(score)).put("risk_confirmed", 0)
                    .put("risk_image", s.baseUrl() + "img/risk" + (t + 1) + ".png").put("risk1", TYPES[t])
                    .put("risk2", "风险承受能力：" + LEVELS[t]).put("risk3", "可出借项目等级：R1" + (t == 0 ? "" : "-R" + (t + 1)))
                    .put("risk4", "出借限额：" + Store.money(InvestRoutes.LIMITS.get(TYPES[t])) + "元")
                    .put("risk5", "测评得分：" + score + "分").put("risk6", "测评日期：" + today)
                    .put("risk7", "有效期至：" + today.plusYears(1));
            return ok("测评完成，您的风险类型为" + TYPES[t]);
        });
        s.route("GET", "rest/my/info/risk", r -> {
            Store.User u = r.user();
            if (u.riskStatus == 0) {
                return fail(Store.ERROR, "您尚未进行风险测评");
            }
            JSONObject in = u.info;
            JSONArray answers = in.optJSONArray("risk_answers"), rows = new JSONArray();
            for (int i = 0; answers != null && i < answers.length(); i++) {
                String[] q = QUESTIONS[i];
                rows.put(obj("question_title", (i + 1) + "、" + q[0], "question_info", "您的选择：" + q[1].split("\\|")[answers.getInt(i) - 1],
                        "question_answer", q[1], "answer_num", answers.getInt(i)));
            }
            BigDecimal limit = InvestRoutes.limit(u), held = BigDecimal.ZERO;
            synchronized (s.store) {
                for (JSONObject i : s.store.investments) {
                    held = i.optInt("user_id") == u.id && i.optInt("status") <= 1 ? held.add(InvestRoutes.amount(i)) : held;
                }
            }
            JSONObject o = obj("risk_scores", in.optString("risk_scores"), "risk_type", u.riskType, "show_url", in.optString("risk_image"),
                    "risk_questions", rows, "risk_source_title", "测评依据",
                    "risk_source_info", "《网络借贷信息中介机构业务活动管理暂行办法》关于出借人风险承受能力评估的规定",
                    "risk_status", in.optInt("risk_confirmed", 1), "invest_quota", Store.money(limit),
                    "project_quota", Store.money(limit), "remain_quota", Store.money(limit.subtract(held).max(BigDecimal.ZERO)),
                    "auth_quota", in.optString("authorization_amount", "未授权"), "auth_status", u.xwStatus,
                    "risk_image", in.optString("risk_image"));
            for (int k = 1; k <= 7; k++) {
                o.put("risk" + k, in.optString("risk" + k, k == 1 ? u.riskType : ""));
            }
            return ok("", o);
        });
        s.route("POST", "rest/my/info/risk/testing", r -> {
            Store.User u = r.user();
            if (u.riskStatus == 0 || !r.p("risk_scores").equals(u.info.optString("risk_scores")) || !r.p("risk_type").equals(u.riskType)) {
                return fail(Store.ERROR, "测评结果已变更，请重新查看");
            }
            u.info.put("risk_confirmed", 1);
            return ok("测评结果已确认");
        });
    }

    /** Checks and copies the address fields of the request into a; the error to show, or null. */
    private static String fill(Req r, JSONObject a) throws Exception {
        String name = r.rsa("contact_name"), phone = r.rsa("contact_phone"), address = r.p("contact_address"), post = r.p("contact_post_code");
        if (name.isEmpty() || name.length() > 10) {
            return "请输入收货人，不能多于10字";
        }
        if (!phone.matches(PHONE)) {
            return "联系电话有误，请重新输入";
        }
        if (address.isEmpty() || address.length() > 100) {
            return "请输入收货地址，不能多于100字";
        }
        if (!post.isEmpty() && !post.matches("\\d{6}")) {
            return "邮政编码有误，请重新输入";
        }
        a.put("contact_name", name).put("contact_phone", phone).put("contact_address", address)
                .put("contact_desc", r.p("contact_desc")).put("contact_post_code", post);
        return null;
    }

    private static JSONObject address(Store.User u, int id) {
        for (JSONObject a : u.addresses) {
            if (a.optInt("id") == id) {
                return a;
            }
        }
        throw new StubServer.Reply(Store.ERROR, "收货地址不存在");
    }

    private static void makeDefault(Store.User u, JSONObject chosen) throws Exception {
        for (JSONObject a : u.addresses) {
            a.put("default_status", a == chosen ? 1 : 0);
        }
    }

    /** The bytes of a Base64 picture, or null when the text is not a picture. */
    static byte[] image(String base64) {
        try {
            byte[] bytes = Base64.getDecoder().decode(base64);
            return ImageIO.read(new ByteArrayInputStream(bytes)) == null ? null : bytes;
        } catch (Exception e) {
            return null;
        }
    }

    /** An 18-character resident ID number with a valid check character. */
    static boolean idValid(String id) {
        if (!id.matches("\\d{17}[\\dX]")) {
            return false;
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * weights[i];
        }
        return "10X98765432".charAt(sum % 11) == id.charAt(17);
    }
}
