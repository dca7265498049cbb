/*
 * Shows an agreement page fetched from the server as HTML in a WebView, under a title bar with
 * back and home buttons. onCreate runs checkNetwork, binds the views and wires the buttons, then
 * calls loadAgreement. loadAgreement's worker thread parses the JSON reply into an ApiResponse and
 * posts it to messageHandler. The handler runs on the main thread and passes the response to
 * showResult, which renders the HTML or hands other codes to handleResponse.
 */
package com.evvolin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.api.InfoApi;
import com.evvolin.base.BaseActivity;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.AppUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterAgreementActivity extends BaseActivity {
    /**
     * Touched only from showResult, which runs on the main thread through messageHandler; the
     * worker thread never uses it directly.
     */
    private WebView webView;

    private RelativeLayout titleLayout;
    private TextView titleText;
    private TextView hintText;
    private ImageButton backButton, homeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_about_evvolin_layout_webview);
        checkNetwork();
        initViews();
        initEvents();
        loadAgreement();
    }

    private void initViews() {
        webView = (WebView) findViewById(R.id.act_about_evvolin_webview);
    }

    private void initEvents() {
        hintText = (TextView) findViewById(R.id.act_about_evvolin_tv);
        // Hides the layout's hint text so that only the title bar and the fetched page are
        // visible.
        hintText.setVisibility(View.GONE);

        titleLayout = (RelativeLayout) findViewById(R.id.title_aboutleqian_webview);
        titleText = (TextView) titleLayout.findViewById(R.id.title_tv);
        backButton = (ImageButton) titleLayout.findViewById(R.id.title_back_iB);
        homeButton = (ImageButton) titleLayout.findViewById(R.id.title_home_iB);
        titleText.setText("示例平台使用协议");
        backButton.setVisibility(View.VISIBLE);
        homeButton.setVisibility(View.VISIBLE);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisterAgreementActivity.this, IndexActivity.class);
                // With CLEAR_TOP, an IndexActivity already in the task is brought forward and the
                // activities above it, this one included, are cleared rather than stacking a new
                // copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
    }

    private void loadAgreement() {
        // The fetch runs off the main thread, and its result reaches the UI only as a Message sent
        // to messageHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject(InfoApi.fetchUa());
                    Log.e("about", json.toString());
                    Message msg = new Message();
                    // A success reply keeps result_object as data, and any other code keeps
                    // result_message, so showResult can choose by code; if a needed key is absent,
                    // a JSONException is thrown and no message is sent.
                    if (json.getInt("result_code") == AppUtils.STATUS_OK) {// 请求成功
                        msg.obj = new ApiResponse(json.getInt("result_code"), json.getJSONObject("result_object"));
                    } else {
                        msg.obj = new ApiResponse(json.getInt("result_code"), json.getString("result_message"));
                    }
                    messageHandler.sendMessage(msg);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * On code 0 the "content" field is rendered; if it is missing, the JSONException is caught and
     * nothing is shown. Other codes go to handleResponse.
     */
    private void showResult(ApiResponse res) {
        if (res.getCode() == AppUtils.STATUS_OK) {
            StringBuilder htmlText = new StringBuilder();
            try {
                htmlText.append(res.getData().getString("content"));
                webView.loadDataWithBaseURL(null, htmlText.toString(), "text/html", "utf-8", null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            handleResponse(res);
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread, so showResult can update the WebView.
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            showResult((ApiResponse) msg.obj);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The analytics resume call here is paired with the pause call in onPause.
        MobclickAgent.onResume(this); // 友盟统计
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this); // 友盟统计
    }
}
