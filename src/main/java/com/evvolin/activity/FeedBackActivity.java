/*
 * Shows a feedback form plus rows of phone, weixin and QQ contacts, and sends the typed text to
 * the server. Clicks reach the @OnClick methods through FeedBackActivity_ViewBinding, which
 * ButterKnife.bind creates in initViews. submitFeedback checks the length on the UI thread and
 * calls InfoApi.sendSuggestion on a new thread. That thread posts an ApiResponse to handler, which
 * runs handleResult on the main thread to show a dialog or pass the result to handleResponse.
 * Weixin and QQ rows first ask for confirmation in a two-button dialog, then copy the id and
 * launch the app, or open a chat URL.
 */
package com.evvolin.activity;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.evvolin.R;
import com.evvolin.api.InfoApi;
import com.evvolin.base.BaseActivity;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.AppUtils;
import com.evvolin.view.OneButtonDialog;
import com.evvolin.view.TwoButtonDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * app反馈界面
 */
public class FeedBackActivity extends BaseActivity {

    @BindView(R.id.act_feedback_message)
    EditText actFeedbackMessage;
    @BindView(R.id.act_feedback_tvbtn)
    TextView actFeedbackTvbtn;
    @BindView(R.id.act_feedback_phone)
    TextView actFeedbackPhone;
    /**
     * Each of the three weixin views and three QQ views passes its own displayed text to the
     * confirm dialog, so the id shown is exactly the one copied or opened.
     */
    @BindView(R.id.act_feedback_weixin1)
    TextView actFeedbackWeixin1;
    @BindView(R.id.act_feedback_weixin2)
    TextView actFeedbackWeixin2;
    @BindView(R.id.act_feedback_weixin3)
    TextView actFeedbackWeixin3;
    @BindView(R.id.act_feedback_qq1)
    TextView actFeedbackQq1;
    @BindView(R.id.act_feedback_qq2)
    TextView actFeedbackQq2;
    @BindView(R.id.act_feedback_qq3)
    TextView actFeedbackQq3;

    //标题栏
    private RelativeLayout titleBar;
    /**
     * These three are looked up inside titleBar rather than the whole window, so they come from
     * this screen's title bar layout.
     */
    private TextView titleText;
    private ImageButton backButton;
    private ImageButton homeButton;


    /**
     * Tag for the Log.e call that prints each parsed server reply.
     */
    private String logTag = "FeedBackActivity";

    /**
     * The layout is set and bound inside initViews, so initTitleBar must run after it; its
     * findViewById calls would return null before setContentView.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();

        initTitleBar();
    }


    /**
     * ButterKnife.bind must follow setContentView, because FeedBackActivity_ViewBinding looks each
     * bound view up in the window's decor view and throws if any of them is missing.
     */
    private void initViews() {

        setContentView(R.layout.act_feedback_layout_new);
        ButterKnife.bind(this);

        checkNetwork();
    }

    private void initTitleBar(){
        titleBar = (RelativeLayout)findViewById(R.id.act_feedback_title);
        titleText = (TextView)titleBar.findViewById(R.id.title_tv);
        backButton = (ImageButton)titleBar.findViewById(R.id.title_back_iB);
        homeButton = (ImageButton)titleBar.findViewById(R.id.title_home_iB);
        //初始化标题栏
        titleText.setText("投诉建议");
        //设置后退键可见
        backButton.setVisibility(View.VISIBLE);
        //设置主页键可见
        homeButton.setVisibility(View.VISIBLE);
        //设置后退交互
        backButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // With FLAG_ACTIVITY_CLEAR_TOP, when an IndexActivity is already in this task, the
        // activities above it, this one included, are finished rather than left underneath a new
        // copy.
        homeButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                Intent intent = new Intent(FeedBackActivity.this, IndexActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
    }


    //投诉建议
    private void submitFeedback(){

        // The device model and OS release are added for the server only, while the length check
        // below looks at the typed text alone. For example, 'App crashes on open' is sent as 'App
        // crashes on open （手机：<model>, 版本：<release>）'.
        final String content = actFeedbackMessage.getText().toString() + " （手机：" + Build.MODEL + ", 版本：" + Build.VERSION.RELEASE + "）";

        // Ten or fewer characters are refused with a dialog and nothing is sent: a 10-character
        // message stops here and an 11-character one goes on. Spaces count, since the text is not
        // trimmed.
        if(actFeedbackMessage.getText().toString().length() <=10 ) {
            OneButtonDialog.Builder daiLog = new OneButtonDialog.Builder(this);
            daiLog.setMessage("反馈内容要大于10个字");
            daiLog.setTitle("温馨提示");
            daiLog.setPositiveButton("确定",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            daiLog.create().show();
            return;
        }

        showLoading();

        // The request runs off the main thread. Every outcome, a parsed reply or a failure, ends
        // as an ApiResponse posted to handler, which is the single path back to the dialogs.
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The reply must be a JSON object with an int "result_code" and a string
                    // "result_message". A missing key, like a network failure, posts the network
                    // message instead.
                    JSONObject json = new JSONObject(InfoApi.sendSuggestion(content));
                    Log.e(logTag, json.toString());
                    Message msg = new Message();
                    msg.obj = new ApiResponse(json.getInt("result_code"), json.getString("result_message"));
                    handler.sendMessage(msg);
                } catch (IOException e) {
                    hideLoading();
                    e.printStackTrace();
                    // Failures become a code-1 response carrying a fixed network-error text, which
                    // handleResult passes to handleResponse like any other non-success code.
                    handler.sendMessage(handler.obtainMessage(0, new ApiResponse(1, "网络异常，请稍后重试")));
                } catch (JSONException e) {
                    hideLoading();
                    e.printStackTrace();
                    handler.sendMessage(handler.obtainMessage(0, new ApiResponse(1, "网络异常，请稍后重试")));
                }
            }
        }).start();

    }

    /**
     * Created while the activity is constructed on the main thread, so the no-argument Handler
     * binds to the main looper and handleMessage runs there even though the worker thread posts to
     * it. msg.what is never read; every message must carry an ApiResponse in obj.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A reply that comes after the screen was left has no window to show its dialog in.
            if (isFinishing()) {
                return;
            }
            handleResult((ApiResponse) msg.obj);
        }
    };

    /**
     * hideLoading runs first so the indicator is gone before either outcome's dialog. On success
     * the dialog text is the server's own result_message, so what the user reads is whatever the
     * server wrote.
     */
    private void handleResult(ApiResponse result) {
        hideLoading();
        // Code 0 is success. Its dialog closes the screen on confirm; any other code goes to
        // handleResponse.
        if (result.getCode() == AppUtils.STATUS_OK) {
            OneButtonDialog.Builder daiLog = new OneButtonDialog.Builder(this);
            daiLog.setMessage(result.getMessage());
            daiLog.setTitle("温馨提示");
            daiLog.setPositiveButton("确定",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            daiLog.create().show();
            return;
        } else {
            handleResponse(result);
        }
    }


    /**
     * QQ点击监听
     *@param qq
     */
    private void showQqConfirm(final String qq){
        // Nothing opens until the positive button is pressed; cancel only dismisses. qq is final
        // so the listener can still pass it on when the button is pressed later.
        TwoButtonDialog.Builder daiLog = new TwoButtonDialog.Builder(this);
        daiLog.setMessage("打开QQ？");
        daiLog.setTitle("温馨提示");
        daiLog.setPositiveButton("确定",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                openQqChat(qq);
            }
        });
        daiLog.setNegativeButton("取消",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        daiLog.create().show();
    }

    private void openQqChat(String qq) {
        try {
            String url = "mqqwpa://im/chat?chat_type=wpa&uin=" + qq;
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }catch(Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "请检查是否安装QQ", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * 微信事件
     * @param weixin
     */
    private void showWeixinConfirm(final String weixin){
        TwoButtonDialog.Builder daiLog = new TwoButtonDialog.Builder(this);
        daiLog.setMessage("是否将微信号复制到剪切板并打开微信？");
        daiLog.setTitle("温馨提示");
        daiLog.setPositiveButton("确定",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                copyWeixinAndOpen(weixin);
            }
        });
        daiLog.setNegativeButton("取消",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        daiLog.create().show();
    }

    /**
     * The id is put on the clipboard before the launch, so it stays copied even when the launch
     * fails. The app is started by explicit component with ACTION_MAIN and CATEGORY_LAUNCHER, as a
     * launcher tap would start it, and FLAG_ACTIVITY_NEW_TASK puts it in its own task. Only
     * ActivityNotFoundException is caught, and the success toast shows only after startActivity
     * returns.
     */
    private void copyWeixinAndOpen(String weixin) {
        try {
            ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            cmb.setText(weixin);
            // 将ComponentName(启动微信应用界面的包名 + 类名)封装到intent
            Intent intent = new Intent(Intent.ACTION_MAIN);
            ComponentName cmp = new ComponentName("com.tencent.mm",
                    "com.tencent.mm.ui.LauncherUI");
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(cmp);
            startActivity(intent);
            Toast.makeText(this, "微信号已复制到粘贴板，请使用", Toast.LENGTH_LONG).show();
        } catch (android.content.ActivityNotFoundException ex) {
            ex.printStackTrace();
            Toast.makeText(this, "您还没有安装微信，请安装后使用", Toast.LENGTH_LONG).show();
        }
    }


    @OnClick(R.id.act_feedback_tvbtn)
    public void onActFeedbackTvbtnClicked() {
        submitFeedback();
    }

    @OnClick(R.id.act_feedback_phone)
    public void onActFeedbackPhoneClicked() {
        AppUtils.showCallDialog(this, actFeedbackPhone);
    }

    @OnClick(R.id.act_feedback_weixin1)
    public void onActFeedbackWeixin1Clicked() {
        // The id is read from the view at click time, so the copied value always matches what the
        // row shows.
        showWeixinConfirm(actFeedbackWeixin1.getText().toString());
    }

    @OnClick(R.id.act_feedback_weixin2)
    public void onActFeedbackWeixin2Clicked() {
        showWeixinConfirm(actFeedbackWeixin2.getText().toString());
    }

    @OnClick(R.id.act_feedback_weixin3)
    public void onActFeedbackWeixin3Clicked() {
        showWeixinConfirm(actFeedbackWeixin3.getText().toString());
    }

    @OnClick(R.id.act_feedback_qq1)
    public void onActFeedbackQq1Clicked() {
        showQqConfirm(actFeedbackQq1.getText().toString());
    }

    @OnClick(R.id.act_feedback_qq2)
    public void onActFeedbackQq2Clicked() {
        showQqConfirm(actFeedbackQq2.getText().toString());
    }

    @OnClick(R.id.act_feedback_qq3)
    public void onActFeedbackQq3Clicked() {
        showQqConfirm(actFeedbackQq3.getText().toString());
    }

    /**
     * 友盟重写方法
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Each onResume report is matched by the onPause report below, bracketing the time this
        // screen is in front.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }


}
