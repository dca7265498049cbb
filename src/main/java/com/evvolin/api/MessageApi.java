package com.evvolin.api;

import com.evvolin.base.HttpHelper;
import com.evvolin.util.AppUtils;

import java.io.IOException;

import okhttp3.aa;
import okhttp3.ac;
import okhttp3.s;

/**
 * Message list and notification-setting calls, built the same way as AccountApi.
 */
public class MessageApi extends HttpHelper {

    /**
     * pageNum is appended unchanged, so page 2 adds "&page_num=2".
     */
    public static String getMessageItems(int pageNum) throws IOException {
        aa request = new aa.a_2().a(AppUtils.BASE_URL + "rest/my/message/items?v=" + AppUtils.cachedString + "&token=" + AppUtils.emptyString + "&page_num=" + pageNum).d();
        ac response = execute(request);
        if (response.d()) {
            return response.h().string();
        } else {
            throw new IOException("Unexpected code " + response);
        }
    }

    public static String getMessageSettings() throws IOException {
        aa request = new aa.a_2().a(AppUtils.BASE_URL + "rest/my/message/settings?v=" + AppUtils.cachedString + "&token=" + AppUtils.emptyString).d();
        ac response = execute(request);
        if (response.d()) {
            return response.h().string();
        } else {
            throw new IOException("Unexpected code " + response);
        }
    }

    /**
     * Each int is sent as its decimal text, e.g. sms 1 becomes "1". No range is checked here.
     */
    public static String updateMessageSettings(int pushType, int sms, int message, int wechat, int app) throws IOException {
        s formBody = new s.a_2()
                .a("token", AppUtils.emptyString)
                .a("push_type", String.valueOf(pushType))
                .a("sms", String.valueOf(sms))
                .a("message", String.valueOf(message))
                .a("wechat", String.valueOf(wechat))
                .a("app", String.valueOf(app))
                .a("v", AppUtils.cachedString)
                .a();

        aa request = new aa.a_2()
                .a(AppUtils.BASE_URL + "rest/my/message/settings")
                .a(formBody)
                .d();

        ac response = client.a(request).b();

        if (response.d()) {
            return response.h().string();
        } else {
            throw new IOException("Unexpected code " + response);
        }
    }

}
