package com.evvolin.base;

import com.evvolin.util.AppUtils;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Base of the api classes: one shared OkHttpClient, reached as client. Requests are
 * blocking, so they must run off the main thread.
 */
public class HttpHelper {
    public static final OkHttpClient client = new OkHttpClient();

    public static Response execute(Request request) throws IOException {
        return client.newCall(request).execute();
    }

    /**
     * GET AppUtils.BASE_URL + path with v and token added to the query; returns the body text.
     */
    protected static String get(String path) throws IOException {
        return bodyOf(execute(new Request.Builder().url(AppUtils.BASE_URL + path + (path.indexOf('?') < 0 ? "?" : "&")
                + "v=" + AppUtils.versionName + "&token=" + AppUtils.token).build()));
    }

    /**
     * POST the form plus token and v to AppUtils.BASE_URL + path; returns the body text.
     */
    protected static String post(String path, FormBody.Builder form) throws IOException {
        FormBody body = form.add("token", AppUtils.token).add("v", AppUtils.versionName).build();
        return bodyOf(client.newCall(new Request.Builder().url(AppUtils.BASE_URL + path).post(body).build()).execute());
    }

    private static String bodyOf(Response response) throws IOException {
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("Unexpected code " + response);
        }
        return response.body().string();
    }
}
