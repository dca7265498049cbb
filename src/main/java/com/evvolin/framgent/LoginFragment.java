/*
 * Signs a user in by phone and password or through WeChat, and opens IndexActivity on success.
 * Password login runs UserApi.login on a worker thread and hands the reply to handleLoginResult
 * through LoginResultHandler. WeChat login either asks WeChat for an authorisation code or, when a
 * refresh token is stored, refreshes directly. Both paths go through refreshWxToken, then
 * fetchWxUserInfo, then checkWxBind, whose reply WxBindHandler passes to handleWxBindResult. The
 * static wxBindHandler holds a weak reference to the most recently created fragment, which is how
 * the static onWxAuthorized finds the instance to continue with.
 */
package com.evvolin.framgent;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvolin.R;
import com.evvolin.activity.FindPasswordPhoneActivity;
import com.evvolin.activity.IndexActivity;
import com.evvolin.activity.WXLoginActivity;
import com.evvolin.api.UserApi;
import com.evvolin.base.BaseApplication;
import com.evvolin.base.BaseFragment;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.AppUtils;
import com.evvolin.util.StringUtils;
import com.evvolin.util.ToastUtils;
import com.evvolin.util.WxUtils;
import com.evvolin.view.OneButtonDialog;
import com.evvolin.view.PasswordToggleEditText;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends BaseFragment implements View.OnClickListener {

    private LoginResultHandler loginHandler;

    private EditText phoneEdit;
    private PasswordToggleEditText passwordEdit;
    private TextView forgetPasswordText;
    private TextView servicePhoneText;
    private TextView loginButton;

    private LinearLayout wxLoginLayout;

    private String TAG = "LoginFragment";

    /**
     * The WeChat profile values are filled in by refreshWxToken and fetchWxUserInfo. They are
     * forwarded to WXLoginActivity when the account has no bound phone.
     */
    private String wxAccessToken;
    private String wxNickname;
    private String wxUnionId;
    private String wxOpenId;
    private String wxExtraToken;

    /**
     * APPID and REFRESH_TOKEN are replaced by buildRefreshUrl, APPID, SECRET and CODE by
     * onWxAuthorized, and ACCESS_TOKEN and OPENID by buildUserInfoUrl.
     */
    private String wxRefreshUrl = WxUtils.API_URL + "sns/oauth2/refresh_token?appid=APPID&grant_type=refresh_token&refresh_token=REFRESH_TOKEN";   //刷新token的URL
    private String wxAccessUrl = WxUtils.API_URL + "sns/oauth2/access_token?appid=APPID&secret=SECRET&code=CODE&grant_type=authorization_code";   //用code换取token的URL
    private String wxUserInfoUrl = WxUtils.API_URL + "sns/userinfo?access_token=ACCESS_TOKEN&openid=OPENID"; //微信获取的用户信息
    /**
     * Static so that onWxAuthorized can reach a fragment. Each onCreateView replaces it, so it
     * always refers to the latest created view.
     */
    private static WxBindHandler wxBindHandler;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fra_login_layout, container, false);
        wxBindHandler = new WxBindHandler(this);
        loginHandler = new LoginResultHandler(this);

        bindViews(view);
        setListeners();

        return view;
    }

    private void bindViews(View view) {
        loginButton = (TextView) view.findViewById(R.id.fra_login_tvbtn);
        phoneEdit = (EditText) view.findViewById(R.id.fra_login_register_phone_et);
        passwordEdit = (PasswordToggleEditText) view.findViewById(R.id.fra_login_register_key_et);
        forgetPasswordText = (TextView) view.findViewById(R.id.fra_login_find_password);
        servicePhoneText = (TextView) view.findViewById(R.id.fra_login_servicephone);
        wxLoginLayout = (LinearLayout) view.findViewById(R.id.fra_login_wx);
    }

    private void setListeners() {
        loginButton.setOnClickListener(this);
        forgetPasswordText.setOnClickListener(this);
        servicePhoneText.setOnClickListener(this);
        wxLoginLayout.setOnClickListener(this);
    }

    /**
     * deviceId is passed as both the device id and the push id. Only the phone format is checked
     * locally; the password goes to the server unchecked.
     */
    private void doLogin() {
        String deviceId = StringUtils.getDeviceId(getActivity());
        String phone = phoneEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        String deviceName = " （手机：" + Build.MODEL + ", 版本：" + Build.VERSION.RELEASE + "）";
        if (StringUtils.isValidPhone(phone)) {
            requestLogin(phone, password, deviceId, deviceId, deviceName);
        } else {
            Toast.makeText(getActivity(), "手机号输入错误", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The login reply is parsed off the main thread. A failure in the call or in parsing shows a
     * toast through showLoginError instead of sending a message.
     */
    private void requestLogin(final String phone, final String password, final String deviceId, final String pushId, final String deviceName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(UserApi.login(phone, password, deviceId, pushId, deviceName));

                    Message msg = new Message();
                    msg.obj = new ApiResponse(jsonObject.getInt("result_code"), jsonObject.getString("result_message"));
                    loginHandler.sendMessage(msg);
                } catch (IOException e) {
                    e.printStackTrace();
                    showLoginError();
                } catch (JSONException e) {
                    e.printStackTrace();
                    showLoginError();
                }
            }
        }).start();
    }

    /**
     * Posts to loginHandler so the toast is shown on that handler's thread rather than on the
     * worker.
     */
    private void showLoginError() {
        loginHandler.post(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showToast("登录失败，请检查网络后重试", Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * On AppUtils.STATUS_OK the message field carries the session token. It is saved persistently
     * and in AppUtils.token before IndexActivity is opened with index 4 and CLEAR_TOP. Code 1
     * shows the message and clears the password when the dialog is dismissed; other codes go to
     * handleResponse.
     */
    private void handleLoginResult(ApiResponse response) {
        switch (response.getCode()) {
            case AppUtils.STATUS_OK: //登录成功
                AppUtils.loggedIn = true;
                AppUtils.saveToken(getActivity(), response.getMessage());
                AppUtils.token = response.getMessage();
                Intent toUser = new Intent(getActivity(), IndexActivity.class);
                Bundle extUser = new Bundle();
                toUser.setFlags(toUser.FLAG_ACTIVITY_CLEAR_TOP);
                extUser.putInt("index", 4);
                toUser.putExtras(extUser);
                startActivity(toUser);
                getActivity().finish();
                handleResponse(response);
                break;
            case 1:
                OneButtonDialog.Builder builder = new OneButtonDialog.Builder(getActivity());
                builder.setMessage(response.getMessage());
                builder.setTitle("温馨提示");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        passwordEdit.setText("");
                    }
                });
                builder.create().show();
                break;
            default:
                handleResponse(response);
        }
    }

    public void requestWxAuth() {
        //初始化请求参数
        SendAuth.Req req = new SendAuth.Req();
        // The snsapi_userinfo scope is what allows the later userinfo call to return the nickname
        // and ids for this user.
        req.scope = "snsapi_userinfo";
        // nextInt(900000) gives 0 to 899999, so the suffix is always six digits from 100000 to
        // 999999, for example "evvolin_wx_login482913".
        req.state = "evvolin_wx_login" + (new SecureRandom().nextInt(900000) + 100000);
        BaseApplication.wxApi.sendReq(req);
    }

    /**
     * WXEntryActivity hands on the code of WeChat's sign-in reply. Its exchange answers the same
     * fields as a refresh, so refreshWxToken goes on from there.
     */
    public static void onWxAuthorized(String code) {
        LoginFragment fragment = wxBindHandler.fragment.get();
        fragment.refreshWxToken(fragment.wxAccessUrl.replace("APPID", fragment.urlEncode(WxUtils.APP_ID))
                .replace("SECRET", fragment.urlEncode(WxUtils.APP_SECRET)).replace("CODE", fragment.urlEncode(code)));
    }

    //用refresh_token（或code）换取access_token
    private void refreshWxToken(String refreshUrl) {
        // Accepts either a refresh URL or a code-exchange URL, since both replies carry
        // access_token, openid and refresh_token. The new refresh token is saved so the next
        // WeChat tap can skip authorisation.
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(refreshUrl, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (!response.equals("")) {
                        wxAccessToken =  response.getString("access_token");
                        // This local wxOpenId shadows the field and is used only to build the
                        // userinfo URL. The field itself is set later from the userinfo reply.
                        String wxOpenId =  response.getString("openid");
                        String refreshToken = response.getString("refresh_token");

                        WxUtils.saveRefreshToken(getActivity(), refreshToken);

                        String userInfoUrl = buildUserInfoUrl(wxAccessToken,wxOpenId);
                        //获取用户信息
                        fetchWxUserInfo(userInfoUrl);
                    }
                } catch (Exception e) {
                    // Any failure while reading the reply, for example a missing access_token,
                    // restarts authorisation through the WeChat app.
                    requestWxAuth();
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Each value is URL-encoded before substitution, so characters such as & or = in a token
     * cannot split the query string.
     */
    private String buildRefreshUrl(String token) {
        String url = wxRefreshUrl.replace("APPID", urlEncode(WxUtils.APP_ID));
        url = url.replace("REFRESH_TOKEN", urlEncode(token));
        return url;
    }

    /**
     * If encoding throws, the value is returned unencoded.
     */
    private String urlEncode(String value) {
        try {
            value = URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    //获取用户信息
    private void fetchWxUserInfo(String wxUserUrl) {
        // optString returns an empty string for a missing key, so absent fields do not throw. The
        // openid from this reply is the one checkWxBind sends.
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(wxUserUrl, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    System.out.println("获取用户信息:" + response);
                    if (!response.equals("")) {
                        Log.e("wxgetUserInfo", response.toString());

                        wxOpenId = response.optString("openid");
                        wxNickname = response.optString("nickname");
                        wxUnionId = response.optString("unionid");

                        checkWxBind(wxOpenId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends the openid and device id to the server. The returned code decides between logging in
     * and binding a phone, and an IO or parse error posts no message.
     */
    private void checkWxBind(final String wxOpenId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(UserApi.loginWechat(wxOpenId, StringUtils.getDeviceId(getActivity())));
                    Message msg = new Message();
                    msg.obj = new ApiResponse(jsonObject.getInt("result_code"), jsonObject.getString("result_message"));
                    wxBindHandler.sendMessage(msg);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void handleWxBindResult(ApiResponse response) {
        // A code equal to AppUtils.STATUS_OK is handled like a password login. WX_UNBOUND_CODE
        // passes the WeChat profile to WXLoginActivity to bind a phone, and this activity stays
        // open in that case.
        if (response.getCode() == AppUtils.STATUS_OK) {   //登录成功
            AppUtils.loggedIn = true;
            AppUtils.saveToken(getActivity(), response.getMessage());
            AppUtils.token = response.getMessage();
            Intent intent = new Intent(getActivity(), IndexActivity.class);
            Bundle ext = new Bundle();
            intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);
            ext.putInt("index", 4);
            intent.putExtras(ext);
            startActivity(intent);
            getActivity().finish();
        } else if(response.getCode() == AppUtils.WX_UNBOUND_CODE) {     //绑定手机号
            Intent intent = new Intent(getActivity(), WXLoginActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("open_id", wxOpenId);
            bundle.putString("union_id", wxUnionId);
            bundle.putString("nick_name", wxNickname);
            bundle.putString("access_token", wxAccessToken);
            intent.putExtras(bundle);
            startActivity(intent);
        } else {
            handleResponse(response);
        }
    }

    /**
     * Fills in the token and openid URL-encoded, the same way buildRefreshUrl does.
     */
    private String buildUserInfoUrl(String token, String id) {
        String url = wxUserInfoUrl.replace("ACCESS_TOKEN", urlEncode(token));
        url = url.replace("OPENID", urlEncode(id));
        return url;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fra_login_tvbtn:      //登录
                doLogin();
                break;
            case R.id.fra_login_find_password:
                startActivity(new Intent(getActivity(), FindPasswordPhoneActivity.class));
                break;
            case R.id.fra_login_servicephone:    //电话客服
                AppUtils.showCallDialog(getActivity(), servicePhoneText);
                break;
            case R.id.fra_login_wx:     //拉取微信登录
                if (!WxUtils.isWeChatAvailable(getActivity())) {
                    ToastUtils.showToast("您还未安装微信客户端", Toast.LENGTH_SHORT);
                } else {
                    // A stored refresh token skips the round trip through the WeChat app.
                    // Otherwise an authorisation request is sent and the flow resumes in
                    // onWxAuthorized.
                    if (StringUtils.isEmpty(WxUtils.getRefreshToken(getActivity()))) {
                        requestWxAuth();
                    } else {
                        refreshWxToken(buildRefreshUrl(WxUtils.getRefreshToken(getActivity())));
                    }
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause, so the analytics timing under TAG covers the time the
        // page is in the foreground.
        MobclickAgent.onPageStart(TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
    }

    //内部类
    static class WxBindHandler extends Handler {
        /**
         * A weak reference means a pending message does not keep a destroyed fragment alive.
         * Messages that arrive after the fragment is collected are dropped.
         */
        WeakReference<LoginFragment> fragment;

        WxBindHandler(LoginFragment frag) {
            fragment = new WeakReference<>(frag);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LoginFragment frag = fragment.get();
            if (frag != null) {
                frag.handleWxBindResult((ApiResponse) msg.obj);
            }
        }
    }

    static class LoginResultHandler extends Handler {
        /**
         * Uses the same weak-reference pattern as WxBindHandler, here for password login replies.
         */
        WeakReference<LoginFragment> fragment;

        LoginResultHandler(LoginFragment frag) {
            fragment = new WeakReference<>(frag);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LoginFragment frag = fragment.get();
            if (frag != null) {
                frag.handleLoginResult((ApiResponse) msg.obj);
            }
        }
    }

}
