/*
 * Shows a server-built HTML page for one account operation. onCreate sets up the views and
 * handler, reads "input" and the operation arguments, and calls loadData. loadData runs the
 * matching AccountApi call on a new thread, sets the title through runOnUiThread, parses the JSON
 * reply into an ApiResponse and posts it to the main-thread handler. showResult then loads the
 * reply's "content" HTML into the WebView, or passes failures to handleResponse. The page's own
 * title later replaces the one set here.
 */
package com.evvolin.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.api.AccountApi;
import com.evvolin.base.BaseActivity;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.AppUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads an HTML page fetched from the account API for the operation chosen by the "input" extra.
 * "evvolin" links are handed back to the system.
 */
public class XwWebActivity extends BaseActivity {
    private RelativeLayout titleBar; //头导航
    private TextView titleText;
    private ImageButton backButton, homeButton;
    private WebView webView; //显示控件


    /**
     * These defaults apply only when there are no extras. With extras, a missing string key reads
     * as "0" instead.
     */
    private String chargeAmount = ""; //充值金额
    private String withdrawAmount = "";
    private String investId = "";
    private int couponId = 0;
    private int authAmount = 0;
    private int authTime = 0;

    /**
     * Created in initHandler on the main thread, so messages posted from the worker thread are
     * handled where views may be touched.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_xwweb_layout);
        checkNetwork();

        // Both calls must come before loadData, because the worker thread uses titleText through
        // showTitle and sends its reply to handler.
        initViews();
        initHandler();

        /** 接收参数 */
        int input = 0;
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            // An absent key and absent extras both give 0, which selects the deposit-account
            // registration page.
            input = bundle.getInt("input", 0);
            chargeAmount = bundle.getString("chargeAmt", "0");
            withdrawAmount = bundle.getString("withdraw_amount", "0");
            investId = bundle.getString("invest_id", "0");
            couponId = bundle.getInt("coupon_id", 0);
            authAmount = bundle.getInt("auth_amount", 0);
            authTime = bundle.getInt("auth_time", 0);
        }
        loadData(input);

    }

    //显示数据，
    private void loadData(final int input) {
        // The AccountApi calls do network I/O, which Android does not allow on the main thread, so
        // they run on this worker thread.
        new Thread((new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = null;
                    // Codes 0 and 9 open accounts; 1, 3 and 4 recharge; 2 withdraws; 5, 6, 7 and 8
                    // start the password, card bind, unbind and phone flows; 11 to 14 are their
                    // second steps; 10 sets authorization.
                    switch (input) {

                        case 0: //开通银行存管账户
                            showTitle("开通银行存管账户");
                            // A reply that is not valid JSON makes this constructor throw
                            // JSONException, which the catch below handles.
                            jsonObject = new JSONObject(AccountApi.getXwRegister());
                            break;
                        case 9: // 开通借款账户
                            showTitle("开通借款账户");
                            jsonObject = new JSONObject(AccountApi.getBorrowerAdd());
                            break;

                        //充值
                        case 1: //充值
                            showTitle("我要充值");
                            jsonObject = new JSONObject(AccountApi.chargeXw(chargeAmount));
                            break;
                        case 3: //投资充值
                            showTitle("充值");
                            jsonObject = new JSONObject(AccountApi.chargeProject(investId, couponId));
                            break;
                        case 4:
                            showTitle("充值");
                            jsonObject = new JSONObject(AccountApi.chargeDebt(investId));
                            break;
                        //提现
                        case 2: //提现
                            showTitle("我要提现");
                            jsonObject = new JSONObject(AccountApi.withdrawXw(withdrawAmount));
                            break;

                        // 修改密码
                        case 5:
                            showTitle("修改交易密码");
                            jsonObject = new JSONObject(AccountApi.getXwPassword());
                            break;
                        // Code 11 is sent by XwBorrowerActivity's password row.
                        case 11:
                            showTitle("修改交易密码");
                            jsonObject = new JSONObject(AccountApi.getXwPasswordStep2());
                            break;

                        //绑定银行卡
                        case 6:
                            showTitle("绑定银行卡");
                            jsonObject = new JSONObject(AccountApi.getBankCardBind());
                            break;
                        case 12:
                            showTitle("绑定银行卡");
                            jsonObject = new JSONObject(AccountApi.getBankCardBindStep2());
                            break;

                        //解绑银行卡
                        case 7:
                            showTitle("解绑银行卡");
                            jsonObject = new JSONObject(AccountApi.unbindBankCard());
                            break;
                        case 13:
                            showTitle("解绑银行卡");
                            jsonObject = new JSONObject(AccountApi.unbindBankCardStep2());
                            break;
                        //修改手机
                        case 8:
                            showTitle("更新预留手机");
                            jsonObject = new JSONObject(AccountApi.getXwPhone());
                            break;
                        case 14:
                            showTitle("更新预留手机");
                            jsonObject = new JSONObject(AccountApi.getXwPhoneStep2());
                            break;
                        //授权
                        case 10:
                            showTitle("授权");
                            jsonObject = new JSONObject(AccountApi.setXwAuthorization(authAmount, authTime));
                            break;
                    }
                    Log.e("xw", jsonObject.toString());
                    Message msg = new Message();
                    // Only a zero result_code carries result_object, which optJSONObject turns
                    // into null if it is absent or not an object. Any other code keeps just the
                    // message, for handleResponse.
                    if (jsonObject.getInt("result_code") == AppUtils.STATUS_OK) {
                        msg.obj = new ApiResponse(jsonObject.getInt("result_code"), jsonObject.getString("result_message"), jsonObject.optJSONObject("result_object"));

                    } else {
                        msg.obj = new ApiResponse(jsonObject.getInt("result_code"), jsonObject.getString("result_message"));
                    }
                    // The message is sent to the main thread, where showResult is allowed to
                    // change the WebView.
                    handler.sendMessage(msg);
                } catch (IOException e) {
                    // On I/O or JSON failure nothing is posted, so showResult never runs for this
                    // load.
                    hideLoading();
                    e.printStackTrace();

                } catch (JSONException e) {
                    hideLoading();
                    e.printStackTrace();
                }
            }
        })).start();
    }

    /** Sets the title from loadData's worker thread, where views may not be touched. */
    private void showTitle(final String title) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                titleText.setText(title);
            }
        });
    }

    /**
     * On success the HTML comes from the "content" string of the data object. If that key is
     * missing, getString throws, the builder stays empty and a blank page loads.
     */
    private void showResult(ApiResponse res) {
        if (res.getCode() == AppUtils.STATUS_OK) {
            StringBuilder html = new StringBuilder();
            try {
                html.append(res.getData().getString("content"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // With a null base URL the WebView uses about:blank, so relative links in the HTML
            // have no server to resolve against.
            webView.loadDataWithBaseURL(null, html.toString(), "text/html", "utf-8", null);
        } else {
            handleResponse(res);
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is emptied, its history cleared and it is removed from its parent before
        // destroy. Nulling it afterwards tells the handler to ignore late replies.
        if (webView != null) {
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();

            ViewGroup parent = (ViewGroup) webView.getParent();
            parent.removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    private void initViews() {
        titleBar = (RelativeLayout) findViewById(R.id.act_xwweb_title);
        // The title, back and home views are looked up inside the included title bar rather than
        // the whole layout.
        titleText = (TextView) titleBar.findViewById(R.id.title_tv);
        backButton = (ImageButton) titleBar.findViewById(R.id.title_back_iB);
        homeButton = (ImageButton) titleBar.findViewById(R.id.title_home_iB);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XwWebActivity.this.finish();
            }
        });
        homeButton.setVisibility(View.INVISIBLE);

        webView = (WebView) findViewById(R.id.act_xwweb_webview);
        WebSettings settings = webView.getSettings();

        // This replaces the whole user agent string, so the server sees only "Android".
        settings.setUserAgentString("Android");

        // Scripts in the loaded HTML run only because this is enabled.
        settings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                // A "evvolin" URL goes to whichever app handles it, and this page closes. Returning
                // true keeps the WebView from loading it, while any other scheme loads in place.
                if (scheme.equals("evvolin")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    XwWebActivity.this.finish();
                    return true;
                }
                return false;
            }
        });

        // When the page reports its title, it overwrites the one showTitle set. This callback runs
        // on the main thread.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                titleText.setText(title);
            }
        });
    }

    private void initHandler() {
        // The no-argument Handler binds to the Looper of the thread that creates it, which is the
        // main thread here, because onCreate calls this method.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // onDestroy has released the page when the reply comes after the screen is closed.
                if (webView == null) {
                    return;
                }
                showResult((ApiResponse) msg.obj); //显示页面
            }
        };
    }

}
