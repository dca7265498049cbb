/*
 * Wraps the server's message endpoints: a paged message list, a read of the notification settings
 * and a write of them. Reads are GETs through the inherited execute helper, with v, token and any
 * paging value concatenated into the query; the write is a form POST through the inherited client.
 * Each call returns the reply text or, on a non-2xx status, closes the response and throws
 * IOException, and it reads AppUtils.token and versionName as they are at call time.
 */
package com.evvolin.api;

import com.evvolin.base.HttpHelper;
import com.evvolin.util.AppUtils;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.FormBody;

public class MessageApi extends HttpHelper {

    /**
     * pageNum is appended as a decimal number after token, so 3 gives "&page_num=3"; no bound is
     * checked, so zero or negative values are sent as given.
     */
    public static String getMessageItems(int pageNum) throws IOException {
        Request request = new Request.Builder().url(AppUtils.BASE_URL + "rest/my/message/items?v=" + AppUtils.versionName + "&token=" + AppUtils.token + "&page_num=" + pageNum).build();
        Response response = execute(request);
        if (response.isSuccessful()) {
            return response.body().string();
        } else {
            response.close();
            throw new IOException("Unexpected code " + response);
        }
    }

    public static String getMessageSettings() throws IOException {
        Request request = new Request.Builder().url(AppUtils.BASE_URL + "rest/my/message/settings?v=" + AppUtils.versionName + "&token=" + AppUtils.token).build();
        Response response = execute(request);
        if (response.isSuccessful()) {
            return response.body().string();
        } else {
            response.close();
            throw new IOException("Unexpected code " + response);
        }
    }

    /**
     * Each int is posted as decimal text under its own field, so pushType 1 and sms 0 become
     * push_type=1 and sms=0; no range is checked here.
     */
    public static String updateMessageSettings(int pushType, int sms, int message, int wechat, int app) throws IOException {
        FormBody formBody = new FormBody.Builder()
                .add("token", AppUtils.token)
                .add("push_type", String.valueOf(pushType))
                .add("sms", String.valueOf(sms))
                .add("message", String.valueOf(message))
                .add("wechat", String.valueOf(wechat))
                .add("app", String.valueOf(app))
                .add("v", AppUtils.versionName)
                .build();

        Request request = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/message/settings")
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

}
