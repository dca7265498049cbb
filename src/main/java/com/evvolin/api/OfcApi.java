/*
 * Wraps the partner-institution REST endpoints as blocking static calls that return the raw
 * response body as a string. Each method builds a URL from AppUtils.BASE_URL plus a path and adds
 * the app version as "v". User-specific calls also add AppUtils.token. Reads run through the
 * inherited execute helper, while the two form posts call the inherited client directly. Every
 * method handles the outcome the same way: a 2xx response yields its body text, and anything else
 * closes the response and throws IOException. Nothing is stored here, and the token and version
 * are read from AppUtils on each call.
 */
package com.evvolin.api;

import android.util.Log;

import com.evvolin.base.HttpHelper;
import com.evvolin.util.AppUtils;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

public class OfcApi extends HttpHelper {

    /**
     * 获取合作机构
     */
    public static String listOfcs(String pageNum) throws IOException {
        // pageNum and token are joined into the query without encoding, so they must already be
        // URL-safe; pageNum "2" yields "rest/ofcs?page_num=2&v=...&token=...".
        Request request = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/ofcs?page_num="+ pageNum + "&v=" + AppUtils.versionName + "&token=" + AppUtils.token)
                .build();
        Response response = execute(request);
        // isSuccessful is true only for codes 200 to 299; string() reads the whole body into
        // memory and closes it, so this path needs no separate close.
        if (response.isSuccessful()) {
            return response.body().string();
        } else {
            // The caller never sees this response, so it is closed here to release the connection;
            // its text in the exception message carries the status code and URL.
            response.close();
            throw new IOException("Unexpected code " + response);
        }
    }

    /**
     * 获取合作机构详细
     */
    public static String getOfc(String ofcId) throws IOException {
        // ofcId is placed as a raw path segment; this call and the records, comments and projects
        // calls send no token.
        Request request = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/ofcs/" + ofcId + "?" + "v=" + AppUtils.versionName)
                .build();
        Response response = execute(request);
        if (response.isSuccessful()) {
            return response.body().string();
        } else {
            response.close();
            throw new IOException("Unexpected code " + response);
        }
    }

    /**
     * 查看机构历史记录
     */
    public static String getOfcRecords(String ofcId) throws IOException {
        Request request = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/ofcs/" + ofcId + "/records?" + "v=" + AppUtils.versionName)
                .build();
        Response response = execute(request);
        if (response.isSuccessful()) {
            return response.body().string();
        } else {
            response.close();
            throw new IOException("Unexpected code " + response);
        }
    }

    /**
     * 获取评论
     */
    public static String listOfcComments(String ofcId, String pageNum) throws IOException {
        // Both ofcId and pageNum go in unencoded; ofcId "7" with pageNum "1" gives
        // "rest/ofcs/7/comments?page_num=1&v=...".
        Request request = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/ofcs/" + ofcId + "/comments?page_num=" + pageNum + "&v=" + AppUtils.versionName)
                .build();
        Response response = execute(request);
        if (response.isSuccessful()) {
            return response.body().string();
        } else {
            response.close();
            throw new IOException("Unexpected code " + response);
        }
    }

    /**
     * 添加评论
     */
    public static String addOfcComment(String ofcId, String commentLevel, String commentDesc) throws IOException {
        // Unlike the hand-built query strings, FormBody form-encodes each value, so commentDesc
        // may contain spaces or symbols; fields go out in the order they are added.
        FormBody formBody = new FormBody.Builder()
                .add("token", AppUtils.token)
                .add("comment_desc", commentDesc)
                .add("comment_level", commentLevel)
                .add("v", AppUtils.versionName)
                .build();
        Request request = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/ofc/" + ofcId + "/comments")
                .post(formBody)
                .build();
        Response response = client.newCall(request).execute();
        if (response.isSuccessful()) {
            return response.body().string();
        } else {
            response.close();
            throw new IOException("Unexpected code " + response);
        }
    }

    /**
     * 合作机构项目列表
     */
    public static String getOfcProjects(String ofcId) throws IOException {
        Request request = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/ofcs/" + ofcId + "/projects?" + "v=" + AppUtils.versionName)
                .build();
        Response response = execute(request);
        if (response.isSuccessful()) {
            return response.body().string();
        } else {
            response.close();
            throw new IOException("Unexpected code " + response);
        }
    }

    /**
     * 申请状态
     */
    public static String getOfcApplyStatus() throws IOException {
        // The token here is what ties the status lookup to the current user; like the other query
        // values, it is inserted unencoded.
        Request request = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/ofc/apply?token=" + AppUtils.token + "&v=" + AppUtils.versionName)
                .build();
        Response response = execute(request);
        if (response.isSuccessful()) {
            return response.body().string();
        } else {
            response.close();
            throw new IOException("Unexpected code " + response);
        }
    }

    /**
     * 提交机构申请
     */
    public static String submitOfcApply(String file) throws IOException {
        // file travels as an ordinary form field string, not a multipart part, so its contents
        // must already be in whatever text form the caller chose.
        FormBody formBody = new FormBody.Builder()
                .add("token", AppUtils.token)
                .add("file", file)
                .add("v", AppUtils.versionName)
                .build();
        // file must be non-null because its length is read here; the int length and the version
        // string join with no separator, so length 1024 with version "2.1" logs "10242.1".
        Log.e("rest/my/loan/apply", file.length() + AppUtils.versionName);
        Request request = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/ofc/apply")
                .post(formBody)
                .build();
        Log.e("rest/my/loan/apply", request.toString());
        Response response = client.newCall(request).execute();
        if (response.isSuccessful()) {
            return response.body().string();
        } else {
            response.close();
            throw new IOException("Unexpected code " + response);
        }
    }
}
