/*
 * Loads text from InfoApi.fetchLeadersAbout on a worker thread and shows it in a WebView. The
 * thread wraps the reply in an ApiResponse and sends it to LoadHandler, which calls showLoadResult
 * on the handler's looper. That method renders the content field, or passes a non-OK reply to
 * handleResponse. On a network or parse failure the error is only printed and no message is sent,
 * so the WebView stays empty with no notice.
 */
package com.evvolin.framgent;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evvolin.R;
import com.evvolin.api.InfoApi;
import com.evvolin.base.BaseFragment;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.AppUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class LeaderFragment extends BaseFragment {

    private WebView webView;
    /**
     * Each instance has its own, created in onCreateView; it holds the fragment only weakly.
     */
    private LoadHandler loadHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fra_leader_layout, container, false);
        // Created before fetchInfo so that the worker thread finds it set when it sends the reply.
        loadHandler = new LoadHandler(this);
        webView = (WebView) view.findViewById(R.id.fra_leader_webview);
        fetchInfo();
        return view;
    }


    private void fetchInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(InfoApi.fetchLeadersAbout());
                    Log.e("about", jsonObject.toString());
                    Message msg = new Message();
                    // On success only result_object is kept, via optJSONObject, which gives null
                    // data when it is absent. Other codes keep only result_message.
                    if (jsonObject.getInt("result_code") == AppUtils.STATUS_OK) {
                        msg.obj = new ApiResponse(jsonObject.getInt("result_code"), jsonObject.optJSONObject("result_object"));
                    } else {
                        msg.obj = new ApiResponse(jsonObject.getInt("result_code"), jsonObject.getString("result_message"));
                    }
                    loadHandler.sendMessage(msg);

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void showLoadResult(ApiResponse response) {
        if (response.getCode() == AppUtils.STATUS_OK) {
            StringBuilder html = new StringBuilder();
            try {
                html.append(response.getData().getString("content"));
                // A null base URL with the utf-8 encoding renders the content string as plain HTML
                // in place.
                webView.loadDataWithBaseURL(null, html.toString(), "text/html", "utf-8", null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            handleResponse(response);
        }
    }

    /**
     * Holds the fragment weakly, so a reply that arrives after the fragment is collected is
     * dropped.
     */
    private static class LoadHandler extends Handler {
        WeakReference<LeaderFragment> fragmentRef;
        LoadHandler(LeaderFragment fragment) {
            fragmentRef = new WeakReference<LeaderFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LeaderFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.showLoadResult((ApiResponse) msg.obj);
            }
        }
    }

}
