/*
 * Static blocking wrappers for the platform's content endpoints: HTML pages, notices and media
 * with their details, app version and share data, contracts, feedback and lead-investor requests.
 * Each builds a path under AppUtils.BASE_URL and returns the raw body. HttpHelper's get and post
 * add v and token, so no method here sends them itself.
 */
package com.evvolin.api;

import com.evvolin.base.HttpHelper;

import java.io.IOException;

import okhttp3.FormBody;

/**
 * Platform pages, news/media, app version and leader requests. Each call blocks and returns the
 * body text. The HTML pages come back as result_object.content.
 */
public class InfoApi extends HttpHelper {

    /** result_object: v (版本号, 版本名去点), url */
    public static String fetchAppVersion() throws IOException {
        return get("rest/appVersion");
    }

    public static String fetchShareApp() throws IOException {
        return get("rest/shareApp");
    }

    /** 注册协议 */
    public static String fetchUa() throws IOException {
        return get("rest/pages/ua");
    }

    /** 风险揭示书范本 */
    public static String fetchH92() throws IOException {
        return get("rest/pages/h92");
    }

    /** 平台介绍 */
    public static String fetchAbout() throws IOException {
        return get("rest/pages/about");
    }

    /** 规则：type "1" 项目出让规则，"3" 转让规则 */
    public static String fetchDebtRule(String type) throws IOException {
        // type is pasted into the query, so "1" gives rest/pages/debtRule?type=1, and get then
        // appends &v=...&token=....
        return get("rest/pages/debtRule?type=" + type);
    }

    /** 银行存管 */
    public static String fetchBankCustody() throws IOException {
        return get("rest/pages/bankCustody");
    }

    /** 转让资金协议 */
    public static String fetchH7() throws IOException {
        return get("rest/pages/h7");
    }

    /** 出借风险与限额 */
    public static String fetchH96() throws IOException {
        return get("rest/pages/h96");
    }

    public static String fetchOfcDesc() throws IOException {
        return get("rest/pages/ofcDesc");
    }

    /** 信息披露页，path 如 "rest/disclosure/statement" */
    public static String fetchPageByPath(String path) throws IOException {
        // path is appended whole to AppUtils.BASE_URL, so callers pass a relative path like the
        // one above, not a full URL; a '?' in it makes get join v and token with '&'.
        return get(path);
    }

    public static String fetchInvestDiary() throws IOException {
        return get("rest/my/investDiary");
    }

    /** 公告列表 */
    public static String fetchNews(int page) throws IOException {
        // page is sent unchanged as page_num; NewsFragment starts at 1.
        return get("rest/news?page_num=" + page);
    }

    public static String fetchNewsDetail(int id) throws IOException {
        return get("rest/news/" + id);
    }

    /** 媒体报道列表 */
    public static String fetchMedia(int page) throws IOException {
        return get("rest/media?page_num=" + page);
    }

    public static String fetchMediaDetail(int id) throws IOException {
        return get("rest/media/" + id);
    }

    /** 合同：result_message 为 PDF 地址 */
    public static String fetchContract(int type) throws IOException {
        return get("rest/my/contract?type=" + type);
    }

    public static String sendSuggestion(String content) throws IOException {
        // content travels as a form field, so FormBody encodes it; post appends token and v to the
        // same form.
        return post("rest/my/suggestion", new FormBody.Builder().add("content", content));
    }

    public static String fetchLeadersList() throws IOException {
        return get("rest/leaders");
    }

    public static String fetchLeadersAbout() throws IOException {
        return get("rest/leaders/about");
    }

    /** 领投人申请说明页 */
    public static String fetchLeaderApply() throws IOException {
        return get("rest/leaders/apply");
    }

    /** 申请资格：result_object real_name、user_name */
    public static String fetchMyLeaderApply() throws IOException {
        return get("rest/my/leader/apply");
    }

    /** file：所选文件打包的 zip，Base64 */
    public static String applyLeader(String projectName, String amount, String email, String desc, String file) throws IOException {
        // All five values go in one form body, and file holds a whole Base64 zip, so the request
        // grows with the chosen files.
        return post("rest/my/leader/apply", new FormBody.Builder().add("project_name", projectName)
                .add("amount", amount).add("email", email).add("description", desc).add("file", file));
    }
}
