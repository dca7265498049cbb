/*
 * Shows the user's red-bag amounts and share texts from one server reply, and lets the user share
 * a referral page to several social targets or jump to the investing screen. loadData fetches on a
 * new thread and sends an ApiResponse to handler. On the main thread, handler calls bindData to
 * fill the fields and views, then hides MyBagsActivity's loading view. The share fields set by
 * bindData are what onClick passes to ShareHelper, so shares carry the server's content only after
 * a successful load. The Weibo target first goes through a runtime permission check.
 */
package com.evvolin.framgent;

import android.Manifest;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.activity.IndexActivity;
import com.evvolin.activity.MyBagsActivity;
import com.evvolin.api.InvestApi;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.AppUtils;
import com.evvolin.util.ShareHelper;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 送红包
 */
public class MyBagsSendFragment extends Fragment implements View.OnClickListener{
    /**
     * Share targets. Each is wired to onClick and told apart there by view id.
     */
    private RelativeLayout weixinView;
    private RelativeLayout pengyouView;
    private RelativeLayout weiboView;
    private RelativeLayout qqView;
    private RelativeLayout qzoneView;
    private TextView bonusAmountView;
    private TextView maxSendAmountView;
    private TextView shareTitleView;
    private TextView titleView;
    private TextView descView;
    private LinearLayout investNowView;

    /**
     * Also stored on the activity as bonusAmount, from the same response value.
     */
    public String bonusAmount;//红包总额
    private String maxSendAmount;//最大领取金额
    /**
     * Chooses which title, description and invest button state bindData shows. Only the values 0
     * and 1 are handled.
     */
    private int sendStatus;//发送状态
    private String recommendCode;//推荐人员代码
    private String shareTitle;//分享标题
    private String recommendUrl;//推荐链接
    private String smsUrl;//短信链接
    private String shareContent;//分享内容
    private String sharePic;//分享图片

    private String tag = "MyBagsSendFragment";

    /**
     * Passes every activity result on to UMShareAPI, in addition to the default handling.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get(getActivity()).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fra_mybags_send_layout, container, false);
        initViews(view);
        setupListeners();
        return view;
    }

    private void initViews(View view){
        weixinView = (RelativeLayout) view.findViewById(R.id.fra_mybags_relative_weixin);
        pengyouView = (RelativeLayout) view.findViewById(R.id.fra_mybags_relative_pengyou);
        weiboView = (RelativeLayout) view.findViewById(R.id.fra_mybags_relative_weibo);
        qqView = (RelativeLayout) view.findViewById(R.id.fra_mybags_relative_qq);
        qzoneView = (RelativeLayout) view.findViewById(R.id.fra_mybags_relative_qzone);
        bonusAmountView = (TextView) view.findViewById(R.id.fra_mybags_send_bonus_amount);
        maxSendAmountView = (TextView) view.findViewById(R.id.fra_mybags_send_max_send_amount);
        shareTitleView = (TextView) view.findViewById(R.id.fra_mybags_send_share_title);
        investNowView = (LinearLayout) view.findViewById(R.id.fra_mybags_send_invest_now);
        titleView = (TextView) view.findViewById(R.id.fra_mybags_send_title);
        descView = (TextView) view.findViewById(R.id.fra_mybags_send_tv);
    }

    private void setupListeners(){
        // The load starts before the listeners are set. Its reply is handled on the main thread
        // after this method returns.
        loadData();
        weixinView.setOnClickListener(this);
        weiboView.setOnClickListener(this);
        qqView.setOnClickListener(this);
        qzoneView.setOnClickListener(this);
        pengyouView.setOnClickListener(this);
        investNowView.setOnClickListener(this);
    }

    /**
     * The host must be a MyBagsActivity, or the cast throws ClassCastException.
     */
    private void loadData(){
        ((MyBagsActivity)this.getActivity()).showLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(InvestApi.fetchRedBag());
                    Log.e(tag,jsonObject.toString());
                    Message msg = new Message();
                    if(jsonObject.getInt("result_code")==AppUtils.STATUS_OK){
                        // OK replies keep result_object for bindData. Others keep only the code
                        // and message, which bindData does not use.
                        msg.obj = new ApiResponse(jsonObject.getInt("result_code"), jsonObject.getJSONObject("result_object"));
                    }else{
                        msg.obj = new ApiResponse(jsonObject.getInt("result_code"), jsonObject.getString("result_message"));
                    }
                    handler.sendMessage(msg);
                } catch (IOException e) {
                    ((MyBagsActivity)MyBagsSendFragment.this.getActivity()).hideLoading();
                    e.printStackTrace();
                } catch (JSONException e) {
                    ((MyBagsActivity)MyBagsSendFragment.this.getActivity()).hideLoading();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Does nothing unless the code is OK. It then reads each key of result_object in turn. A
     * missing key throws JSONException, which leaves the later fields and the views unset.
     */
    private void bindData(ApiResponse response) throws JSONException {
        if (response.getCode() == AppUtils.STATUS_OK) {
            ((MyBagsActivity)this.getActivity()).bonusAmount =  response.getData().getString("bonus_amount");
            // The public field mirrors the value just written to the activity's bonusAmount, so
            // both hold the same string.
            bonusAmount = ((MyBagsActivity)this.getActivity()).bonusAmount;
            maxSendAmount = response.getData().getString("max_send_amount");
            sendStatus = response.getData().getInt("send_status");
            recommendCode = response.getData().getString("recommend_code");
            shareTitle = response.getData().getString("share_title");
            recommendUrl = response.getData().getString("recommend_url");
            smsUrl = response.getData().getString("sms_url");
            shareContent = response.getData().getString("share_content");
            sharePic = response.getData().getString("share_pic");
            bonusAmountView.setText(bonusAmount);
            maxSendAmountView.setText(maxSendAmount);
            // Any send_status other than 0 or 1 leaves the title, the description and the invest
            // button as they were.
            if (sendStatus == 0){
                shareTitleView.setText("分享您的红包");
                investNowView.setVisibility(View.GONE);
                descView.setText("云融为每个好友送上红包，同时您也会获得他前10笔出借的\n年化 1.5 ‰ 作为奖金*");
                // The span is built over a plain copy of the text just set. Offsets 31 to 36 count
                // characters of that exact string, so changing the text means recomputing them.
                SpannableStringBuilder style=new SpannableStringBuilder(descView.getText().toString());
                style.setSpan(new ForegroundColorSpan(AppUtils.COLOR_ORANGE), 31, 36, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                descView.setText(style);
            }else if(sendStatus == 1){
                shareTitleView.setText("推荐好友赢奖金");
                investNowView.setVisibility(View.VISIBLE);
                descView.setText("出借满1000元，云融就为每个好友送上红包，同时您也会获得\n他前10笔出借的年化 1.5‰ 作为奖金*");
                SpannableStringBuilder style=new SpannableStringBuilder(descView.getText().toString());
                // Same pattern with offsets 41 to 45 for the longer text. SPAN_EXCLUSIVE_EXCLUSIVE
                // means text inserted at either edge is not colored.
                style.setSpan(new ForegroundColorSpan(AppUtils.COLOR_ORANGE), 41, 45, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                descView.setText(style);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // ShareHelper is initialized with the current activity on every click, before any share
        // call.
        ShareHelper.init(getActivity());
        switch (v.getId()) {
            case R.id.fra_mybags_relative_pengyou:
                ShareHelper.shareWebPage(SHARE_MEDIA.WEIXIN_CIRCLE,shareContent,sharePic,shareTitle,recommendUrl);
                break;
            case R.id.fra_mybags_relative_qq:
                ShareHelper.shareWebPage(SHARE_MEDIA.QQ,shareContent,sharePic,shareTitle,recommendUrl);
                break;
            case R.id.fra_mybags_relative_qzone:
                ShareHelper.shareWebPage(SHARE_MEDIA.QZONE,shareContent,sharePic,shareTitle,recommendUrl);
                break;
            case R.id.fra_mybags_relative_weibo:
                // Weibo is the only target that goes through the permission check before sharing.
                checkPermissionsAndShare();
                break;
            case R.id.fra_mybags_relative_weixin:
                ShareHelper.shareWebPage(SHARE_MEDIA.WEIXIN,shareContent,sharePic,shareTitle,recommendUrl);
                break;
            case R.id.fra_mybags_send_invest_now:
                // Opens IndexActivity with index 1. FLAG_ACTIVITY_CLEAR_TOP reuses an existing
                // instance and removes the activities above it, and this activity is finished as
                // well.
                Intent intentInvest = new Intent(getActivity(), IndexActivity.class);
                Bundle bundleInvest = new Bundle();
                bundleInvest.putInt("index",1);
                intentInvest.putExtras(bundleInvest);
                intentInvest.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentInvest);
                getActivity().finish();
                break;
        }
    }

    private void checkPermissionsAndShare() {
        // Below API 23, permissions are granted at install, so sharing goes ahead directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permission = new String[]{Manifest.permission.ACCESS_FINE_LOCATION
                    , Manifest.permission.CALL_PHONE,
                    Manifest.permission.READ_LOGS,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                    , Manifest.permission.SET_DEBUG_APP,
                    Manifest.permission.SYSTEM_ALERT_WINDOW,
                    Manifest.permission.GET_ACCOUNTS};
            ArrayList<String> toApplyList = new ArrayList<String>();
            for (String perm : permission) {
                // Collects only the permissions not yet granted.
                if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(getActivity(), perm)) {
                    toApplyList.add(perm);
                }
            }

            if (!toApplyList.isEmpty()) {
                String[] permissions = new String[toApplyList.size()];
                for (int i = 0; i < toApplyList.size(); i++) {
                    permissions[i] = toApplyList.get(i);
                }
                // Requests the permissions through the activity with request code 100 and does not
                // share here. The result is delivered to the activity's
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(getActivity(), permissions, 100);
            } else {
                ShareHelper.shareSinaWebPage(shareContent,sharePic,shareTitle,recommendUrl);
            }
        }else {
            ShareHelper.shareSinaWebPage(shareContent,sharePic,shareTitle,recommendUrl);
        }
    }

    /**
     * Shares to Weibo without the permission check, using the fields that bindData set.
     */
    public void share(){
        ShareHelper.shareSinaWebPage(shareContent,sharePic,shareTitle,recommendUrl);
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Drops the reply when the fragment is no longer attached to an activity.
            if (MyBagsSendFragment.this.getActivity() == null) {
                return;
            }
            try {
                // hideLoading runs after binding on success and in the catch on a parse error, so
                // the loading view is cleared either way.
                bindData((ApiResponse) msg.obj);
                ((MyBagsActivity)MyBagsSendFragment.this.getActivity()).hideLoading();
            } catch (JSONException e) {
                ((MyBagsActivity)MyBagsSendFragment.this.getActivity()).hideLoading();
                e.printStackTrace();
            }
        }
    };

}
