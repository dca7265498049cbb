/*
 * Offers share buttons for a recommendation link and loads the data shown and shared with them.
 * bindViews starts requestShareInfo, which calls InvestApi.fetchRecommend on a new thread and
 * passes an ApiResponse to the handler. On the main thread, parseShareInfo then fills the bonus
 * amount view and the share fields that onClick passes to ShareHelper. Weibo sharing goes through
 * a runtime permission check first; the other four buttons share immediately.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.activity.RecommendFriendActivity;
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

public class RecommendFriendNowFragment extends Fragment implements View.OnClickListener {
    private String logTag = "RecommendFriendNowFragment";
    private TextView tipView;
    private RelativeLayout weixinButton;
    private RelativeLayout pengyouButton;
    private RelativeLayout qzoneButton;
    private RelativeLayout qqButton;
    private RelativeLayout weiboButton;
    private TextView bonusAmountView;

    private String userName;
    private String recommendUrl;
    private String smsUrl;
    private String shareContent;
    private String shareTitle;
    private String sharePicUrl;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every activity result to UMShareAPI, which handles results of the share screens
        // it opens.
        UMShareAPI.get(getActivity()).onActivityResult(requestCode, resultCode, data);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fra_recommend_friend_now_layout, container, false);
        bindViews(rootView);
        setClickListeners();
        return rootView;
    }

    private void bindViews(View rootView) {
        // The request starts before the views are looked up. Its result is handled on the main
        // thread after onCreateView returns, by which time bonusAmountView is bound.
        requestShareInfo();
        tipView = (TextView) rootView.findViewById(R.id.fra_recommend_friend_now_tv);
        SpannableStringBuilder builder = new SpannableStringBuilder(tipView.getText().toString());
        ForegroundColorSpan orangeSpan = new ForegroundColorSpan(AppUtils.COLOR_ORANGE);
        // Colours characters 23 to 26 orange, with the end index exclusive.
        // SpannableStringBuilder.setSpan throws IndexOutOfBoundsException if the tip text is
        // shorter than 27 characters.
        builder.setSpan(orangeSpan, 23, 27, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tipView.setText(builder);
        qzoneButton = (RelativeLayout) rootView.findViewById(R.id.fra_recommend_relative_qzone);
        qqButton = (RelativeLayout) rootView.findViewById(R.id.fra_recommend_relative_qq);
        weiboButton = (RelativeLayout) rootView.findViewById(R.id.fra_recommend_relative_weibo);
        bonusAmountView = (TextView) rootView.findViewById(R.id.fra_recommend_friend_now_bonus_amount);
        weixinButton = (RelativeLayout) rootView.findViewById(R.id.fra_recommend_relative_weixin);
        pengyouButton = (RelativeLayout) rootView.findViewById(R.id.fra_recommend_relative_pengyou);
    }

    private void setClickListeners() {
        weixinButton.setOnClickListener(this);
        pengyouButton.setOnClickListener(this);
        weiboButton.setOnClickListener(this);
        qqButton.setOnClickListener(this);
        qzoneButton.setOnClickListener(this);
    }

    private void requestShareInfo() {
        ((RecommendFriendActivity) getActivity()).showLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs off the main thread. A missing result_code, result_object or
                    // result_message key throws JSONException and ends in postShareInfoFailed.
                    JSONObject json = new JSONObject(InvestApi.fetchRecommend());
                    Message message = new Message();
                    Log.e(logTag, json.toString());
                    if (json.getInt("result_code") == AppUtils.STATUS_OK) {
                        message.obj = new ApiResponse(json.getInt("result_code"), json.getJSONObject("result_object"));
                    } else {
                        message.obj = new ApiResponse(json.getInt("result_code"), json.getString("result_message"));
                    }
                    // Only one request is made, so no page number is put in the message.
                    handler.sendMessage(message);
                } catch (IOException e) {
                    postShareInfoFailed();
                    e.printStackTrace();
                } catch (JSONException e) {
                    postShareInfoFailed();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void postShareInfoFailed() {
        // Posted to the handler because this runs on the loader thread. It only hides the loading
        // indicator; the share fields keep their earlier values, which are null on a first
        // failure.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Skips the cast when the fragment is no longer attached.
                if (getActivity() == null) return;
                ((RecommendFriendActivity) getActivity()).hideLoading();
            }
        });
    }

    /**
     * Created with the fragment, so it is bound to the Looper of the thread that constructs it. It
     * exists before requestShareInfo can use it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Drops the response when the fragment is detached, since both branches cast
            // getActivity().
            if (getActivity() == null) {
                return;
            }
            try {
                parseShareInfo((ApiResponse) msg.obj);
                ((RecommendFriendActivity) getActivity()).hideLoading();
            } catch (JSONException e) {
                ((RecommendFriendActivity) getActivity()).hideLoading();
                e.printStackTrace();
            }
        }
    };

    private void parseShareInfo(ApiResponse response) throws JSONException {
        // Non-OK responses change nothing, and no message is shown. getString throws JSONException
        // for any missing key, and fields assigned before that key keep their new values.
        if (response.getCode() == AppUtils.STATUS_OK) {
            bonusAmountView.setText(response.getData().getString("bonus_amount"));
            userName = response.getData().getString("user_name");
            recommendUrl = response.getData().getString("recommend_url");
            smsUrl = response.getData().getString("sms_url");
            shareContent = response.getData().getString("share_content");
            shareTitle = response.getData().getString("share_title");
            sharePicUrl = response.getData().getString("share_pic");
        }
    }

    @Override
    public void onClick(View view) {
        // ShareHelper is given the current activity on every click, before any share call.
        ShareHelper.init(getActivity());
        switch (view.getId()) {
            case R.id.fra_recommend_relative_pengyou:
                // Each web-page share sends content, picture, title and link. These stay null
                // until parseShareInfo has handled an OK response.
                ShareHelper.shareWebPage(SHARE_MEDIA.WEIXIN_CIRCLE, shareContent, sharePicUrl, shareTitle, recommendUrl);
                break;
            case R.id.fra_recommend_relative_qq:
                ShareHelper.shareWebPage(SHARE_MEDIA.QQ, shareContent, sharePicUrl, shareTitle, recommendUrl);
                break;
            case R.id.fra_recommend_relative_qzone:
                ShareHelper.shareWebPage(SHARE_MEDIA.QZONE, shareContent, sharePicUrl, shareTitle, recommendUrl);
                break;
            case R.id.fra_recommend_relative_weibo:
                shareWithPermissionCheck();
                break;
            case R.id.fra_recommend_relative_weixin:
                ShareHelper.shareWebPage(SHARE_MEDIA.WEIXIN, shareContent, sharePicUrl, shareTitle, recommendUrl);
                break;
        }
    }

    // on Android 6.0+ request any missing permissions before sharing to Weibo
    private void shareWithPermissionCheck() {
        if (Build.VERSION.SDK_INT >= 23) {
            String[] permissions = {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.CALL_PHONE,
                    Manifest.permission.READ_LOGS,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.SET_DEBUG_APP,
                    Manifest.permission.SYSTEM_ALERT_WINDOW,
                    Manifest.permission.GET_ACCOUNTS
            };
            // Collects only the permissions not yet granted.
            ArrayList<String> permissionList = new ArrayList<String>();
            for (int i = 0; i < permissions.length; i++) {
                if (ContextCompat.checkSelfPermission(getActivity(), permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    permissionList.add(permissions[i]);
                }
            }
            if (!permissionList.isEmpty()) {
                String[] permissionsRequest = new String[permissionList.size()];
                for (int i = 0; i < permissionList.size(); i++) {
                    permissionsRequest[i] = permissionList.get(i);
                }
                // When any permission is missing, it is requested with code 100 and no share
                // happens in this call.
                ActivityCompat.requestPermissions(getActivity(), permissionsRequest, 100);
            } else {
                // With every listed permission already granted, it shares at once.
                ShareHelper.shareSinaWebPage(shareContent, sharePicUrl, shareTitle, recommendUrl);
            }
        } else {
            ShareHelper.shareSinaWebPage(shareContent, sharePicUrl, shareTitle, recommendUrl);
        }
    }

    public void shareToWeibo() {
        // Shares to Weibo with the current fields, without the permission check in
        // shareWithPermissionCheck.
        ShareHelper.shareSinaWebPage(shareContent, sharePicUrl, shareTitle, recommendUrl);
    }
}
