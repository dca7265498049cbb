/*
 * Shows HTML fetched from InfoApi.fetchLeaderApply in a WebView and turns any link tapped in it
 * into a second request. fetchApplyInfo runs on a worker thread and posts an ApiResponse to
 * LoadHandler, which renders the content field. requestApply calls InfoApi.fetchMyLeaderApply and
 * posts to ApplyHandler, which opens LeadApplyActivity for codes STATUS_OK and 2 and otherwise
 * defers to handleResponse. Network or parse failures on either thread post a toast through the
 * same handler, and onCreateView creates both handlers before any thread starts.
 */
package com.evvolin.framgent;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.evvolin.R;
import com.evvolin.activity.LeadApplyActivity;
import com.evvolin.api.InfoApi;
import com.evvolin.base.BaseFragment;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.AppUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class LeaderApplyFragment extends BaseFragment {

    private WebView webView;
    /**
     * Each instance has its own handlers, created in onCreateView, for the worker threads to post
     * to. They hold the instance only weakly.
     */
    private ApplyHandler applyHandler;
    private LoadHandler loadHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fra_leader_layout, container, false);
        // Both handlers are created before the first fetch starts, because the worker thread reads
        // loadHandler as soon as it has a reply.
        loadHandler = new LoadHandler(this);
        applyHandler = new ApplyHandler(this);
        webView = (WebView) view.findViewById(R.id.fra_leader_webview);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any link tapped in the page starts the apply request instead of navigating
                Uri.parse(url).getScheme();
                requestApply(Uri.parse(url));
                // Returning true keeps the WebView on the current page for every URL, including
                // the link that triggered the request.
                return true;
            }
        });
        fetchApplyInfo();
        return view;
    }


    private void fetchApplyInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(InfoApi.fetchLeaderApply());
                    Log.e("about", jsonObject.toString());
                    Message msg = new Message();
                    // On success the data is read with optJSONObject, so a missing result_object
                    // yields null data rather than an exception. Any other code carries
                    // result_message instead.
                    if (jsonObject.getInt("result_code") == AppUtils.STATUS_OK) {
                        msg.obj = new ApiResponse(jsonObject.getInt("result_code"), jsonObject.optJSONObject("result_object"));
                    } else {
                        msg.obj = new ApiResponse(jsonObject.getInt("result_code"), jsonObject.getString("result_message"));
                    }
                    loadHandler.sendMessage(msg);

                } catch (IOException e) {
                    e.printStackTrace();
                    postError(loadHandler);
                } catch (JSONException e) {
                    e.printStackTrace();
                    postError(loadHandler);
                }
            }
        }).start();
    }

    private void showLoadResult(ApiResponse response) {
        if (response.getCode() == AppUtils.STATUS_OK) {
            StringBuilder html = new StringBuilder();
            try {
                html.append(response.getData().getString("content"));
                // The content string is loaded as UTF-8 HTML with no base URL, so relative links
                // in it have nothing to resolve against.
                webView.loadDataWithBaseURL(null, html.toString(), "text/html", "utf-8", null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            handleResponse(response);
        }
    }

    /**
     * Holds the fragment weakly, so if the fragment has been collected when the reply arrives, the
     * message is dropped.
     */
    private static class LoadHandler extends Handler {
        WeakReference<LeaderApplyFragment> fragmentRef;
        LoadHandler(LeaderApplyFragment fragment) {
            fragmentRef = new WeakReference<LeaderApplyFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LeaderApplyFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.showLoadResult((ApiResponse) msg.obj);
            }
        }
    }

    /**
     * Uses the same weak-reference pattern as LoadHandler, but routes replies to
     * handleApplyResult.
     */
    static class ApplyHandler extends Handler {
        WeakReference<LeaderApplyFragment> fragmentRef;
        ApplyHandler(LeaderApplyFragment fragment) {
            fragmentRef = new WeakReference<LeaderApplyFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LeaderApplyFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.handleApplyResult((ApiResponse)msg.obj);
            }
        }
    }

    /**
     * Each tap starts a new thread, so quick repeated taps can each open LeadApplyActivity.
     */
    private void requestApply(Uri uri) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(InfoApi.fetchMyLeaderApply());
                    Message msg = new Message();
                    if (jsonObject.getInt("result_code") == AppUtils.STATUS_OK) {
                        // Here result_object is read with getJSONObject, so an OK reply without it
                        // throws JSONException and ends in the error toast instead of opening the
                        // next screen.
                        msg.obj = new ApiResponse(jsonObject.getInt("result_code"), jsonObject.getString("result_message"), jsonObject.getJSONObject("result_object"));
                    } else {
                        msg.obj = new ApiResponse(jsonObject.getInt("result_code"), jsonObject.getString("result_message"));
                    }
                    applyHandler.sendMessage(msg);

                } catch (IOException e) {
                    e.printStackTrace();
                    postError(applyHandler);
                } catch (JSONException e) {
                    e.printStackTrace();
                    postError(applyHandler);
                }
            }
        }).start();
    }

    /**
     * The toast runs on the handler's thread and is shown only while the fragment is still
     * attached to an activity.
     */
    private void postError(Handler handler) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "请求失败，请稍后重试", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void handleApplyResult(ApiResponse response) {
        // A code equal to AppUtils.STATUS_OK passes the real name and user name to
        // LeadApplyActivity. Code 2 passes only the server message, and any other code goes to the
        // shared handleResponse.
        if (response.getCode() == AppUtils.STATUS_OK) {
            Intent intent = new Intent(getActivity(), LeadApplyActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("code", response.getCode());
            try {
                // If real_name is missing, the exception also skips user_name and the activity
                // still starts with only the code. If only user_name is missing, real_name is
                // kept.
                bundle.putString("real_name", response.getData().getString("real_name"));
                bundle.putString("user_name", response.getData().getString("user_name"));

            } catch (JSONException e) {
                e.printStackTrace();
            }
            intent.putExtras(bundle);
            startActivity(intent);
        } else if (response.getCode() == 2) {
            Intent intent = new Intent(getActivity(), LeadApplyActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("code", response.getCode());
            bundle.putString("message", response.getMessage());
            intent.putExtras(bundle);
            startActivity(intent);
        } else {
            handleResponse(response);
        }
    }




}
