/*
 * Loads the invest diary from InfoApi on a worker thread, passes the parsed reply to a main-thread
 * Handler, and renders its "content" HTML in the WebView while keeping the four share fields for
 * later. The WebViewClient catches every link the page opens. Any URL other than the two evvolin
 * links is consumed without loading, so the page never navigates away from the loaded HTML.
 * onCreate must call setupHandler before fetchContent, because the worker thread posts to
 * messageHandler. onActivityResult forwards results to UMShareAPI so the share library can finish
 * its flows, and onResume/onPause report page time to MobclickAgent.
 */
package com.evvolin.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvolin.R;
import com.evvolin.api.InfoApi;
import com.evvolin.base.BaseActivity;
import com.evvolin.model.ApiResponse;
import com.evvolin.permission.PermissionUtil;
import com.evvolin.util.ShareHelper;
import com.evvolin.view.ShareDialog;
import com.evvolin.util.AppUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the invest diary page returned by the server in a WebView. Links using the "evvolin" scheme
 * are turned into app actions: host "shareDiary" opens the share dialog and host "index" returns
 * to IndexActivity.
 */
public class InvestDiaryActivity extends BaseActivity {
    /**
     * Set up in onCreate with JavaScript on and the custom WebViewClient. Its content comes from
     * loadDataWithBaseURL, not from a URL.
     */
    private WebView webView;
    private Handler messageHandler;
    private TextView titleTv;
    private ImageButton backButton, homeButton;
    private RelativeLayout titleLayout;
    private TextView hintTv;
    /**
     * These four share values are filled by showResult from the reply's result_object. Until a
     * successful reply arrives they are null, and the share buttons read whatever they hold at
     * click time.
     */
    private String recommendUrl;
    private String shareTitle;
    private String shareContent;
    private String sharePic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_about_evvolin_layout_webview);
        checkNetwork();
        webView = (WebView) findViewById(R.id.act_about_evvolin_webview);
        hintTv = (TextView) findViewById(R.id.act_about_evvolin_tv);
        // The hint text view in this layout is not used here, so it is hidden from the start.
        hintTv.setVisibility(View.GONE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String scheme = Uri.parse(url).getScheme();
                String domain = Uri.parse(url).getHost();
                if (scheme.equals("evvolin") && domain.equals("shareDiary")) {
                    // ShareHelper is initialised with this activity each time the share link is
                    // tapped, before the dialog is built.
                    ShareHelper.init(InvestDiaryActivity.this);
                    ShareDialog.Builder shareDialogBuilder = new ShareDialog.Builder(
                            InvestDiaryActivity.this);
                    // Each share button below first dismisses the dialog and then shares with the
                    // field values current at that moment, not the values at the time the dialog
                    // was built.
                    shareDialogBuilder.setTitle("把日记分享给好友");
                    shareDialogBuilder.setQq("QQ",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    ShareHelper.shareWebPage(SHARE_MEDIA.QQ, shareContent,
                                            sharePic, shareTitle, recommendUrl);
                                }
                            });

                    shareDialogBuilder.setQzone("QQ空间",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    ShareHelper.shareWebPage(SHARE_MEDIA.QZONE, shareContent,
                                            sharePic, shareTitle, recommendUrl);
                                }
                            });

                    shareDialogBuilder.setWeibo("微博", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // This target goes through shareWeibo, which may ask for runtime
                            // permissions first.
                            shareWeibo();
                        }
                    });

                    shareDialogBuilder.setWeixin("微信",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    ShareHelper.shareWebPage(SHARE_MEDIA.WEIXIN, shareContent,
                                            sharePic, shareTitle, recommendUrl);
                                }
                            });

                    shareDialogBuilder.setPengyou("朋友圈",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    ShareHelper.shareWebPage(SHARE_MEDIA.WEIXIN_CIRCLE, shareContent,
                                            sharePic, shareTitle, recommendUrl);
                                }
                            });
                    shareDialogBuilder.create().show();
                    // Returning true tells the WebView that the app handled the URL, so the
                    // WebView does not try to load it.
                    return true;
                } else if (scheme.equals("evvolin") && domain.equals("index")) {
                    Intent intent = new Intent(InvestDiaryActivity.this, IndexActivity.class);
                    Bundle bundle = new Bundle();
                    // The value 1 is passed under "index" for IndexActivity to read.
                    // LeadApplyActivity's home button sends 0 under the same key.
                    bundle.putInt("index", 1);
                    intent.putExtras(bundle);
                    // With CLEAR_TOP, if IndexActivity is already in the task, the activities
                    // above it, this one included, are finished and it is brought forward instead
                    // of being stacked again.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    return true;
                } else {
                    return true;
                }
            }
        });
        // Order matters here: the handler has to exist before fetchContent starts the thread that
        // sends to it.
        setupHandler();
        setupTitleBar();
        fetchContent();
    }

    /**
     * 
     * 初始化Handler
     */
    private void setupHandler() {
        // Built on the main thread, so handleMessage and showResult run on the UI thread. Each
        // instance has its own handler.
        messageHandler = new Handler() {
            // The only sender is fetchContent, and it always puts an ApiResponse in obj.
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                ApiResponse apiResponse = (ApiResponse) msg.obj;
                showResult(apiResponse);
            }
        };
    }

    /**
     * 
     * 初始化title
     */
    private void setupTitleBar() {
        titleLayout = (RelativeLayout) findViewById(R.id.title_aboutleqian_webview);
        titleTv = (TextView) titleLayout.findViewById(R.id.title_tv);
        backButton = (ImageButton) titleLayout.findViewById(R.id.title_back_iB);
        homeButton = (ImageButton) titleLayout.findViewById(R.id.title_home_iB);
        backButton.setVisibility(View.VISIBLE);
        homeButton.setVisibility(View.INVISIBLE);
        titleTv.setText("出借日记");
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 
     * 获取HTML页面内容
     */
    private void fetchContent() {
        showLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // This is a blocking network call, which is why it runs off the main thread.
                    String raw = InfoApi.fetchInvestDiary();
                    JSONObject jsonObject = new JSONObject(raw);
                    Log.e("about", jsonObject.toString());
                    Message message = new Message();
                    // On success the data is result_object, read with optJSONObject, which yields
                    // null if the key is absent. Any other code is wrapped with result_message
                    // instead, and a missing result_message throws into the JSONException branch.
                    if (jsonObject.getInt("result_code") == AppUtils.STATUS_OK) {
                        message.obj = new ApiResponse(jsonObject.getInt("result_code"),
                                jsonObject.optJSONObject("result_object"));
                    } else {
                        message.obj = new ApiResponse(jsonObject.getInt("result_code"),
                                jsonObject.getString("result_message"));
                    }
                    // This hands the response to messageHandler, so showResult runs on the main
                    // thread.
                    messageHandler.sendMessage(message);
                } catch (IOException e) {
                    // On failure no message is sent, so showResult never runs and the page stays
                    // empty. Only the loading state is cleared.
                    hideLoading();
                    e.printStackTrace();
                } catch (JSONException e) {
                    hideLoading();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Runs on the main thread. The success branch reads the share fields in order and then the
     * HTML. getString throws on a missing key, so a reply without "sharePic" leaves shareTitle and
     * recommendUrl set but sharePic, shareContent and the page unloaded.
     */
    private void showResult(ApiResponse apiResponse) {
        if (apiResponse.getCode() == AppUtils.STATUS_OK) {
            StringBuilder sb = new StringBuilder();
            try {
                shareTitle = apiResponse.getData().getString("shareTitle");
                recommendUrl = apiResponse.getData().getString("recommendUrl");
                sharePic = apiResponse.getData().getString("sharePic");
                shareContent = apiResponse.getData().getString("shareContent");
                // A null base URL makes the WebView use about:blank as the base, so relative links
                // in the HTML have no server to resolve against.
                webView.loadDataWithBaseURL(null,
                        sb.append(apiResponse.getData().getString("content")).toString(),
                        "text/html", "utf-8", null);
            } catch (JSONException e) {
                hideLoading();
                e.printStackTrace();
            }
            hideLoading();
        } else {
            // Non-OK codes go to BaseActivity.handleResponse, which gets the ApiResponse built
            // with result_message.
            handleResponse(apiResponse);
        }
    }

    /**
     * From API 23 (M) on, PermissionUtil.allPermissions must be granted at runtime before sharing;
     * a denial only shows a toast asking the user to allow it. Below 23, permissions are granted
     * at install time, so the share runs directly.
     */
    private void shareWeibo() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(PermissionUtil.allPermissions, false, new PermissionCallback() {
                @Override
                public void onGranted() {
                    ShareHelper.shareSinaWebPage(shareContent,
                            sharePic,
                            shareTitle,
                            recommendUrl);
                }

                @Override
                public void onDenied() {
                    Toast.makeText(InvestDiaryActivity.this, "微博分享需要权限，请同意后分享",
                            Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            ShareHelper.shareSinaWebPage(shareContent,
                    sharePic,
                    shareTitle,
                    recommendUrl);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The share library gets the activity result through this call, so its own flows can
        // complete after returning from another app.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // MobclickAgent needs the onResume/onPause pair on every screen to measure page time.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
