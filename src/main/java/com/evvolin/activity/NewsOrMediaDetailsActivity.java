/*
 * Shows the detail page of one news or media item, taking its kind and id from a VIEW deep link or
 * from intent extras. A worker thread fetches the item and wraps the JSON reply in an ApiResponse.
 * It posts that through handler, which runs showResult on the main thread. showResult fills the
 * title, time and source lines, renders the HTML body in a WebView, and stores the share fields
 * that the share dialog reads later. A scroll listener hides and reshows the share button, and
 * UrlInterceptClient sends tapped links to an outside app after a confirmation dialog.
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
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvolin.R;
import com.evvolin.api.InfoApi;
import com.evvolin.base.BaseActivity;
import com.evvolin.model.ApiResponse;
import com.evvolin.permission.PermissionUtil;
import com.evvolin.util.AppUtils;
import com.evvolin.util.ShareHelper;
import com.evvolin.util.StringUtils;
import com.evvolin.view.ReScrollView;
import com.evvolin.view.ShareDialog;
import com.evvolin.view.TwoButtonDialog;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsOrMediaDetailsActivity extends BaseActivity implements OnClickListener {

    private String TAG = "NewsOrMediaDetailsActivity";

    /**
     * When true, the news endpoint and news title are used; when false, the media ones. It is set
     * once in onCreate, before any fetch.
     */
    private Boolean isNews = true;
    private TextView titleText;
    private ImageButton backButton;
    private ImageButton homeButton;
    private WebView webView;
    private int newsId;
    private RelativeLayout titleBar;
    private ImageView shareButton;
    private ReScrollView scrollView;
    /**
     * Tracks whether the share button is currently shown, so each change of scroll direction plays
     * its animation only once.
     */
    private Boolean shareVisible = true;

    /**
     * Link handed to every share call. showResult copies shareUrl into it, so it stays null until
     * a detail has loaded.
     */
    private String shareLink;

    private String mediaTitle;
    private String shareUrl;
    private String sharePic;
    private String sourceUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {

            Uri uri = intent.getData();
            // With no data, or no numeric id, the defaults remain: newsId is 0 and isNews is true.
            if (uri != null) {
                try {
                    newsId = Integer.parseInt(uri.getQueryParameter("id"));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                // Any host other than news, including a null host, selects the media detail.
                if ("news".equals(uri.getHost())) {
                    isNews = true;
                } else {
                    isNews = false;
                }
            }
        } else {
            // Launches other than links must supply extras. A missing NewsOrMedias key reads as
            // false (media), and a missing _id reads as 0.
            Bundle bundle = intent.getExtras();
            isNews = bundle.getBoolean("NewsOrMedias");
            newsId = bundle.getInt("_id");
        }

        initViews();
        setupViews();
    }

    private void initViews() {
        // The content view is set here, before every findViewById below, because each lookup
        // depends on it.
        setContentView(R.layout.act_notice_details_layout);
        checkNetwork();
        titleBar = (RelativeLayout) findViewById(R.id.act_notice_details_title);
        titleText = (TextView) titleBar.findViewById(R.id.title_tv);
        backButton = (ImageButton) titleBar.findViewById(R.id.title_back_iB);
        homeButton = (ImageButton) titleBar.findViewById(R.id.title_home_iB);
        webView = (WebView) findViewById(R.id.act_notice_details_webview);
        contentTitle = (TextView) findViewById(R.id.act_notice_details_media_title);
        timeText = (TextView) findViewById(R.id.act_notice_details_media_time);
        sourceText = (TextView) findViewById(R.id.act_notice_details_media_source);
        shareButton = (ImageView) findViewById(R.id.act_notice_details_share);
        scrollView = (ReScrollView) findViewById(R.id.act_notice_details_sv);
        scrollView.setScrollViewListener(new ReScrollView.OnScrollChangedListener() {

            @Override
            public void onScrollChanged(ReScrollView scrollView, int x, int y, int oldX, int oldY) {
                int deltaY = y - oldY;

                // hide the share button while scrolling down, show it again when scrolling up
                if (deltaY >= 0 && shareVisible && y > 0 && oldY > 0) {
                    shareButton.setVisibility(View.GONE);
                    Log.e("oldY+newY", oldY + " " + y);
                    shareVisible = false;
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.bottom_btn_animation);
                    shareButton.setAnimation(animation);
                } else if (deltaY < 0 && !shareVisible) {
                    shareButton.setVisibility(View.VISIBLE);
                    shareVisible = true;
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.bottom_btn_show_anmation);
                    shareButton.setAnimation(animation);
                }
            }
        });
    }

    private void setupViews() {
        if (isNews) {
            titleText.setText("公告详情");
        } else {
            titleText.setText("动态详情");
        }

        backButton.setVisibility(View.VISIBLE);
        homeButton.setVisibility(View.VISIBLE);

        backButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        homeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewsOrMediaDetailsActivity.this, IndexActivity.class);
                // If an IndexActivity is already in the task, CLEAR_TOP closes every activity
                // above it, this one included, instead of stacking another copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        // loadDetail only starts a thread, and its reply reaches showResult through the
        // main-thread handler after onCreate returns. The WebViewClient set below is therefore
        // already in place when content loads.
        loadDetail();

        shareButton.setOnClickListener(this);

        webView.setWebViewClient(new UrlInterceptClient());
    }

    private void loadDetail() {
        showLoading();

        // The fetch and JSON parsing run off the main thread, and the parsed reply is handed to
        // the main thread through handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject object = null;
                    if (isNews) {
                        object = new JSONObject(InfoApi.fetchNewsDetail(newsId));
                    } else {
                        object = new JSONObject(InfoApi.fetchMediaDetail(newsId));
                    }

                    Log.e(TAG, object.toString());

                    Message msg = new Message();
                    // A success code keeps result_object as the payload. Any other code keeps
                    // result_message, which showResult passes on to handleResponse.
                    if (object.getInt("result_code") == AppUtils.STATUS_OK) {
                        msg.obj = new ApiResponse(object.getInt("result_code"), object.getJSONObject("result_object"));
                    } else {
                        msg.obj = new ApiResponse(object.getInt("result_code"), object.getString("result_message"));
                    }

                    handler.sendMessage(msg);

                } catch (IOException e) {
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
     * Created as a field while the activity is being constructed, with no Looper argument, so it
     * is tied to the main thread and its messages run there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                ApiResponse response = (ApiResponse) msg.obj;
                showResult(response);
                // Loading is hidden only after showResult finishes. If showResult throws
                // JSONException, the catch hides it instead.
                hideLoading();
            } catch (JSONException e) {
                hideLoading();
                e.printStackTrace();
            }
        }
    };

    private TextView contentTitle;
    private TextView timeText;
    private TextView sourceText;

    /**
     * Each getString throws JSONException when its key is absent, so a reply missing any of these
     * fields stops rendering partway and lands in the handler's catch.
     */
    private void showResult(ApiResponse response) throws JSONException {
        if (response.getCode() == AppUtils.STATUS_OK) {
            StringBuilder stringBuilder = new StringBuilder();

            mediaTitle = response.getData().getString("media_title");
            shareUrl = response.getData().getString("share_url");
            sharePic = response.getData().getString("share_pic");

            shareLink = shareUrl;
            contentTitle.setText(mediaTitle);
            sourceUrl = response.getData().getString("media_source_url");
            // The source line has three layouts. With no source name, only the time is shown. A
            // name without a URL is appended in a muted color. A name with a URL is shown in green
            // and opens MediaSourceActivity with that URL when tapped.
            if (StringUtils.isEmpty(response.getData().getString("media_source"))) {
                timeText.setText(response.getData().getString("media_time"));
            } else if (StringUtils.isEmpty(sourceUrl)) {
                timeText.setText(response.getData().getString("media_time") + "    " + "来源：");
                sourceText.setText(response.getData().getString("media_source"));
                sourceText.setTextColor(AppUtils.COLOR_TRANSLUCENT_DARK);
            } else {
                timeText.setText(response.getData().getString("media_time") + "    " + "来源：");
                sourceText.setText(response.getData().getString("media_source"));
                sourceText.setTextColor(AppUtils.COLOR_DARK_GREEN);
                sourceText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(NewsOrMediaDetailsActivity.this, MediaSourceActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("media_source_url", sourceUrl);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });
            }
            stringBuilder.append(response.getData().getString("media_content"));

            webView.getSettings().setJavaScriptEnabled(true);
            // JavaScript is enabled just before loading, so scripts inside media_content run. The
            // HTML is loaded as UTF-8 with no base URL.
            webView.loadDataWithBaseURL(null, stringBuilder.toString(), "text/html", "utf-8", null);
        } else {
            // Codes other than success go to handleResponse with the result_message payload.
            handleResponse(response);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page tracking is keyed by TAG and paired with onPageEnd in onPause, so both calls must
        // use the same name.
        MobclickAgent.onPageStart(TAG);
        MobclickAgent.onResume(this);
    }

    ;

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
        MobclickAgent.onPause(this);
    }

    ;

    @Override
    public void onClick(View view) {
        // Only the share button is handled here; setupViews registers this activity as its click
        // listener.
        if (view.getId() == R.id.act_notice_details_share) {
            // ShareHelper is initialised with this activity on every tap. The dialog then offers
            // five targets: four share immediately, and Weibo goes through shareWeibo.
            ShareHelper.init(this);
            ShareDialog.Builder builder = new ShareDialog.Builder(this);
            builder.setTitle("把此新闻分享给好友");
            builder.setQq("QQ", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    ShareHelper.shareWebPage(SHARE_MEDIA.QQ, shareLink, sharePic, mediaTitle, shareUrl);
                }
            });
            builder.setQzone("QQ空间", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    ShareHelper.shareWebPage(SHARE_MEDIA.QZONE, shareLink, sharePic, mediaTitle, shareUrl);
                }
            });
            builder.setWeibo("微博", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    shareWeibo();
                }
            });
            builder.setWeixin("微信", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    ShareHelper.shareWebPage(SHARE_MEDIA.WEIXIN, shareLink, sharePic, mediaTitle, shareUrl);
                }
            });
            builder.setPengyou("朋友圈", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    ShareHelper.shareWebPage(SHARE_MEDIA.WEIXIN_CIRCLE, shareLink, sharePic, mediaTitle, shareUrl);
                }
            });

            builder.create().show();
        }
    }

    //分享微博
    private void shareWeibo() {
        // From API 23 on, sharing waits for the grant callback. On denial only a toast is shown
        // and nothing is shared. Older versions share directly.
        if (Build.VERSION.SDK_INT >= 23) {
            requestPermissions(PermissionUtil.allPermissions, false, new PermissionCallback() {
                @Override
                public void onGranted() {
                    ShareHelper.shareSinaWebPage(shareLink, sharePic, mediaTitle, shareUrl);
                }

                @Override
                public void onDenied() {
                    Toast.makeText(NewsOrMediaDetailsActivity.this,
                            "微博分享需要权限，请同意后分享",
                            Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            ShareHelper.shareSinaWebPage(shareLink, sharePic, mediaTitle, shareUrl);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from activities opened by a share are forwarded to UMShareAPI, so the share
        // library can finish its callbacks.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Intercepts each navigation the page starts, such as a tapped link, and asks before handing
     * it to an outside app.
     */
    private class UrlInterceptClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            TwoButtonDialog.Builder builder = new TwoButtonDialog.Builder(NewsOrMediaDetailsActivity.this);
            builder.setMessage("是否使用浏览器打开此链接?");
            builder.setTitle("温馨提示");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    // The url received by shouldOverrideUrlLoading is opened by whichever app
                    // handles ACTION_VIEW for it.
                    Uri content_url = Uri.parse(url);
                    intent.setData(content_url);
                    startActivity(intent);
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
            // Returning true stops the WebView from loading the URL itself, so the detail page
            // stays as it is whichever button is chosen.
            return true;
        }
    }
}
