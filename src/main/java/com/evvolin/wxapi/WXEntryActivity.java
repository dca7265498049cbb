/*
 * Receives WeChat SDK callbacks: onCreate hands its launch intent to the shared wxApi, which calls
 * back onReq or onResp on this object, and a successful SendAuth response passes its authorization
 * code on to LoginFragment.onWxAuthorized.
 */
package com.evvolin.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.evvolin.base.BaseApplication;
import com.evvolin.framgent.LoginFragment;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * 微信回调：微信 SDK 把授权结果 SendAuth.Resp 交给本页，授权码转给 LoginFragment 换取 token、读取用户信息并登录。
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseApplication.wxApi.handleIntent(getIntent(), this);
        // The screen only relays the callback, so it closes right after the intent has been
        // handled.
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // 用户拒绝或取消授权时不登录
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            LoginFragment.onWxAuthorized(((SendAuth.Resp) resp).code);
        }
    }
}
