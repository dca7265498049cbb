/*
 * Loads the current coupon share offer and lets the user share it to social platforms.
 * onCreateView creates a SendHandler, binds the views and calls loadCoupon. loadCoupon fetches on
 * a new thread and posts an ApiResponse to the handler. handleShareResponse then either shows the
 * server's empty message or stores the share title, content, link and picture URL and loads the
 * coupon image. onClick reads those stored fields, so a share made before a successful response
 * passes null values to ShareHelper, and Weibo shares pass a runtime permission check first.
 */
package com.evvolin.framgent;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.activity.MyCapitalCouponActivity;
import com.evvolin.api.CapitalApi;
import com.evvolin.base.BaseFragment;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.AppUtils;
import com.evvolin.util.ShareHelper;
import com.squareup.picasso.Picasso;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MyCouponSendFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The share fields stay null until handleShareResponse gets a successful response with a
     * non-zero coupon_status.
     */
    private String TAG = "MyCouponSendFragment", shareUrl, shareTitle, shareContent, sharePicUrl, recommendUrl;
    /**
     * Each instance has its own, created in onCreateView.
     */
    private SendHandler sendHandler;
    private LinearLayout emptyLayout;
    private TextView emptyText, emptyJumpText;
    private RelativeLayout weixinLayout, qqLayout, qzoneLayout, weiboLayout,pengyouLayout;
    private ImageView couponImage;

    /**
     * Every activity result is forwarded to UMShareAPI, which uses it to complete shares started
     * from onClick.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get(getActivity()).onActivityResult(requestCode, resultCode, data);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fra_mycoupon_send_layout, container, false);
        // Created on the main thread, so handleShareResponse runs on the UI thread.
        sendHandler = new SendHandler(MyCouponSendFragment.this);
        bindViews(v);
        initViews();
        return v;
    }

    private void bindViews(View v) {
        emptyLayout = (LinearLayout) v.findViewById(R.id.nomessage_list_bg);
        emptyJumpText = (TextView) v.findViewById(R.id.nomessage_jump);
        // This tab hides the empty layout's jump link. The empty text gets a default that a zero
        // coupon_status response replaces.
        emptyJumpText.setVisibility(View.GONE);
        emptyText = (TextView) v.findViewById(R.id.fra_mydebts_norecord);
        emptyText.setText("暂无优惠券");
        weixinLayout = (RelativeLayout) v.findViewById(R.id.fra_mycoupon_send_relative_weixin);
        pengyouLayout = (RelativeLayout) v.findViewById(R.id.fra_mycoupon_send_relative_pengyou);
        weiboLayout = (RelativeLayout) v.findViewById(R.id.fra_mycoupon_send_relative_weibo);
        qqLayout = (RelativeLayout) v.findViewById(R.id.fra_mycoupon_send_relative_qq);
        qzoneLayout = (RelativeLayout) v.findViewById(R.id.fra_mycoupon_send_relative_qzone);
        couponImage = (ImageView) v.findViewById(R.id.fra_mycoupon_send_iv);
    }

    private void initViews() {
        weixinLayout.setOnClickListener(this);
        weiboLayout.setOnClickListener(this);
        qqLayout.setOnClickListener(this);
        qzoneLayout.setOnClickListener(this);
        pengyouLayout.setOnClickListener(this);
        // The offer is loaded once per view creation; this fragment has no refresh path.
        loadCoupon();
    }

    /**
     * Requires MyCapitalCouponActivity as host. On IOException or JSONException no message is
     * sent, so the handler never runs; the catch blocks only hide the loading indicator, and the
     * view keeps its inflated state.
     */
    private void loadCoupon() {
        ((MyCapitalCouponActivity) getActivity()).showLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(CapitalApi.fetchCouponShare());
                    Log.e(TAG, jsonObject.toString());
                    Message message = new Message();
                    // Only a successful code reads result_object; any other code is wrapped on its
                    // own.
                    if (jsonObject.getInt("result_code") == AppUtils.STATUS_OK) {
                        message.obj = new ApiResponse(jsonObject.getInt("result_code"), jsonObject.getJSONObject("result_object"));
                    } else {
                        message.obj = new ApiResponse(jsonObject.getInt("result_code"));
                    }
                    sendHandler.sendMessage(message);
                } catch (IOException e) {
                    ((MyCapitalCouponActivity) getActivity()).hideLoading();
                    e.printStackTrace();
                } catch (JSONException e) {
                    ((MyCapitalCouponActivity) getActivity()).hideLoading();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void handleShareResponse(ApiResponse response) throws JSONException {
        if (response.getCode() == AppUtils.STATUS_OK) {
            // A coupon_status of 0 shows the empty layout with the server's coupon_message and
            // sets none of the share fields.
            if (response.getData().getInt("coupon_status") == 0) {
                emptyLayout.setVisibility(View.VISIBLE);
                emptyText.setText(response.getData().getString("coupon_message"));
            } else {
                emptyLayout.setVisibility(View.GONE);
                recommendUrl = response.getData().getString("coupon_share_recommendUrl");
                shareTitle = response.getData().getString("coupon_share_title");
                shareContent = response.getData().getString("coupon_share_content");
                // shareUrl and recommendUrl are both read from coupon_share_recommendUrl, so they
                // hold the same value.
                shareUrl = response.getData().getString("coupon_share_recommendUrl");
                sharePicUrl = response.getData().getString("coupon_share_picUrl");
                Picasso.with(getActivity()).load(response.getData().getString("coupon_picUrl")).into(couponImage);
            }
        }else {
            // Non-OK codes go to the one-argument handleResponse inherited from BaseFragment.
            handleResponse(response);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // ShareHelper is initialised with the current activity before every share. The clicked
        // row's id then picks the platform, and only Weibo takes the permission path.
        ShareHelper.init(getActivity());
        switch (v.getId()) {
            case R.id.fra_mycoupon_send_relative_pengyou:
                ShareHelper.shareWebPage(SHARE_MEDIA.WEIXIN_CIRCLE,shareContent,sharePicUrl,shareTitle,shareUrl);
                break;
            case R.id.fra_mycoupon_send_relative_qq:
                ShareHelper.shareWebPage(SHARE_MEDIA.QQ,shareContent,sharePicUrl,shareTitle,shareUrl);
                break;
            case R.id.fra_mycoupon_send_relative_qzone:
                ShareHelper.shareWebPage(SHARE_MEDIA.QZONE,shareContent,sharePicUrl,shareTitle,shareUrl);
                break;
            case R.id.fra_mycoupon_send_relative_weibo:
                shareToWeibo();
                break;
            case R.id.fra_mycoupon_send_relative_weixin:
                ShareHelper.shareWebPage(SHARE_MEDIA.WEIXIN,shareContent,sharePicUrl,shareTitle,shareUrl);
                break;
        }
    }

    private void shareToWeibo() {
        // 判断运行时权限
        if (Build.VERSION.SDK_INT >= 23) {
            // Only permissions not yet granted are collected. If any remain, they are requested
            // with request code 100 and this call returns without sharing, so the outcome arrives
            // in the host activity's permission callback. If all are granted, the share runs at
            // once.
            String[] mPermissionList = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE,
                    Manifest.permission.READ_LOGS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.SET_DEBUG_APP, Manifest.permission.SYSTEM_ALERT_WINDOW, Manifest.permission.GET_ACCOUNTS};
            ArrayList<String> needPermissionList = new ArrayList<>();
            for (int i = 0; i < mPermissionList.length; i++) {
                if (ContextCompat.checkSelfPermission(getActivity(), mPermissionList[i]) != PackageManager.PERMISSION_GRANTED) {
                    // 权限未授予，添加权限
                    needPermissionList.add(mPermissionList[i]);
                }
            }
            if (!needPermissionList.isEmpty()) {
                // 开启请求权限页面
                String[] permissions = new String[needPermissionList.size()];
                for (int j = 0; j < needPermissionList.size(); j++) {
                    permissions[j] = needPermissionList.get(j);
                }
                ActivityCompat.requestPermissions(getActivity(), permissions, 100);
            } else {
                ShareHelper.shareSinaWebPage(shareContent, sharePicUrl, shareTitle, shareUrl);
            }
        } else {
            // Below API 23 permissions are granted at install time, so the share runs directly.
            ShareHelper.shareSinaWebPage(shareContent, sharePicUrl, shareTitle, shareUrl);
        }
    }

    //分享到微博
    public void share() {
        // Performs the same Weibo share with no permission check, for callers that have already
        // dealt with permissions.
        ShareHelper.shareSinaWebPage(shareContent, sharePicUrl, shareTitle, shareUrl);
    }

    /**
     * Static, and holds the fragment only through a WeakReference, so a pending message does not
     * keep the fragment alive.
     */
    static class SendHandler extends Handler {
        WeakReference<MyCouponSendFragment> fragmentRef;

        SendHandler(MyCouponSendFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MyCouponSendFragment fragment = fragmentRef.get();
            // The message is skipped once the fragment is collected or detached, because handling
            // it needs the host activity.
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }
            try {
                // hideLoading is called both when handleShareResponse returns and when it throws
                // JSONException, so the indicator comes down either way.
                fragment.handleShareResponse((ApiResponse) msg.obj);
                ((MyCapitalCouponActivity) fragment.getActivity()).hideLoading();
            } catch (JSONException e) {
                ((MyCapitalCouponActivity) fragment.getActivity()).hideLoading();
                e.printStackTrace();
            }
        }
    }
}
