/*
 * Wraps the loan and repayment endpoints as static calls that each return the raw response body as
 * text. Every method reads the base URL, session token and app version from static fields in
 * AppUtils, so the token must be set before any call. The GET methods put token and version in the
 * query string and go through the inherited execute helper. The two form posts put them in the
 * body and call the inherited client directly. A non-2xx status closes the response and surfaces
 * as an IOException.
 */
package com.evvolin.api;

import android.util.Log;

import com.evvolin.base.HttpHelper;
import com.evvolin.util.AppUtils;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.FormBody;

public class LoanApi extends HttpHelper {

    /**
     * Uses GET on the same path that applyLoan posts to; the two requests differ in HTTP method
     * and in where token and version travel.
     */
    public static String getLoanApply() throws IOException {
        String url = AppUtils.BASE_URL + "rest/my/loan/apply" + "?" + "token" + "=" + AppUtils.token + "&" + "v" + "=" + AppUtils.versionName;
        Request request = new Request.Builder()
                .url(url)
                .build();
        Response response = execute(request);
        if (response.isSuccessful()) {
            // OkHttp's string() reads the whole body and closes it, so the success path needs no
            // separate close.
            return response.body().string();
        } else {
            // Closing before throwing releases the connection; the exception text comes from the
            // response's toString, which still works after close.
            response.close();
            throw new IOException("Unexpected code " + response);
        }
    }

    public static String applyLoan(String borrow_amount, String borrow_use, String loan_duration, String refund_desc, String borrow_files) throws IOException {
        FormBody formBody = new FormBody.Builder()
                .add("borrow_amount", borrow_amount)
                .add("borrow_use", borrow_use)
                .add("loan_duration", loan_duration)
                .add("refund_desc", refund_desc)
                .add("borrow_files", borrow_files)
                .add("v", AppUtils.versionName)
                .add("token", AppUtils.token)
                .build();
        Request request = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/loan/apply")
                .post(formBody)
                .build();

        // Logs only what Request.toString shows (method and URL), not the form fields, using the
        // endpoint path as the tag.
        Log.e("rest/my/loan/apply", request.toString());

        // Unlike the GET methods, this one bypasses the inherited execute helper.
        Response response = client.newCall(request).execute();
        if (response.isSuccessful()) {
            return response.body().string();
        } else {
            response.close();
            throw new IOException("Unexpected code " + response);
        }
    }

    /**
     * loan_id is joined by int-to-string concatenation, e.g. 42 ends the query with &loan_id=42.
     */
    public static String confirmLoan(int loan_id) throws IOException {
        String url = AppUtils.BASE_URL + "rest/my/loan/confirm" + "?" + "token" + "=" + AppUtils.token + "&" + "v" + "=" + AppUtils.versionName
                + "&" + "loan_id" + "=" + loan_id;
        Request request = new Request.Builder()
                .url(url)
                .build();
        Response response = execute(request);
        if (response.isSuccessful()) {
            return response.body().string();
        } else {
            response.close();
            throw new IOException("Unexpected code " + response);
        }
    }

    public static String getPaymentList(int page_num) throws IOException {
        String url = AppUtils.BASE_URL + "rest/my/xw/borrower/payment" + "?" + "token" + "=" + AppUtils.token + "&" + "v" + "=" + AppUtils.versionName
                + "&" + "page_num" + "=" + page_num;
        Request request = new Request.Builder()
                .url(url)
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
     * The id becomes a path segment, e.g. apply_id 7 gives rest/my/xw/borrower/payment/7 under the
     * path getPaymentList reads; token and version go in the posted form.
     */
    public static String getPaymentDetail(int apply_id) throws IOException {
        FormBody formBody = new FormBody.Builder()
                .add("v", AppUtils.versionName)
                .add("token", AppUtils.token)
                .build();
        Request request = new Request.Builder()
                .url(AppUtils.BASE_URL + "rest/my/xw/borrower/payment" + "/" + apply_id)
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

    public static String getBorrowerFlow(int page_num) throws IOException {
        String url = AppUtils.BASE_URL + "rest/my/borrower/flow" + "?" + "token" + "=" + AppUtils.token + "&" + "v" + "=" + AppUtils.versionName
                + "&" + "page_num" + "=" + page_num;
        Request request = new Request.Builder()
                .url(url)
                .build();
        Response response = execute(request);
        if (response.isSuccessful()) {
            return response.body().string();
        } else {
            response.close();
            throw new IOException("Unexpected code " + response);
        }
    }

}
