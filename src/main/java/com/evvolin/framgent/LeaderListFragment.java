/*
 * Loads HTML from InfoApi.fetchLeadersList on a worker thread and shows it in a WebView. The reply
 * goes as an ApiResponse to LoadHandler, whose showLoadResult renders the content field on success
 * and passes other codes to handleResponse. A network failure posts a load-failed toast through
 * the same handler. A JSON parse failure is only printed, leaving the page blank.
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
import android.widget.Toast;

import com.evvolin.R;
import com.evvolin.api.InfoApi;
import com.evvolin.base.BaseFragment;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.AppUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class LeaderListFragment extends BaseFragment {

    private WebView webView;
    /**
     * Each instance creates its own in onCreateView, so replies reach the instance that asked.
     * The handler holds the instance weakly.
     */
    private LoadHandler loadHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fra_leader_layout, container, false);
        // Created before fetchList, since the worker thread sends to it as soon as the reply is
        // parsed.
        loadHandler = new LoadHandler(this);
        webView = (WebView) view.findViewById(R.id.fra_leader_webview);
        fetchList();
        return view;
    }

    private void fetchList() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(InfoApi.fetchLeadersList());
                    Log.e("about", jsonObject.toString());
                    Message msg = new Message();
                    if (jsonObject.getInt("result_code") == AppUtils.STATUS_OK) {
                        // optJSONObject yields null data when result_object is missing, rather
                        // than throwing here.
                        msg.obj = new ApiResponse(jsonObject.getInt("result_code"), jsonObject.optJSONObject("result_object"));
                    } else {
                        msg.obj = new ApiResponse(jsonObject.getInt("result_code"), jsonObject.getString("result_message"));
                    }
                    loadHandler.sendMessage(msg);

                } catch (IOException e) {
                    e.printStackTrace();
                    // Posting to the handler moves the toast onto its looper, and the getActivity
                    // check skips it if the fragment has been detached by then.
                    loadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), "加载失败，请稍后重试", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (JSONException e) {
                    // A malformed reply sends nothing, so neither the page nor a toast appears.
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
                webView.loadDataWithBaseURL(null, html.toString(), "text/html", "utf-8", null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            handleResponse(response);
        }
    }

    /**
     * Keeps only a weak reference, so replies for a collected fragment are dropped instead of
     * keeping it alive.
     */
    private static class LoadHandler extends Handler {
        WeakReference<LeaderListFragment> fragmentRef;
        LoadHandler(LeaderListFragment fragment) {
            fragmentRef = new WeakReference<LeaderListFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LeaderListFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.showLoadResult((ApiResponse) msg.obj);
            }
        }
    }
}
