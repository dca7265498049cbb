/*
 * Completes a social-account login by tying it to a phone number and password. onCreate reads the
 * open_id, union_id, nick_name and access_token extras. login validates the phone and passes it
 * with device details to submitWxLogin, which calls UserApi.loginWithSocial on a worker thread.
 * The parsed ApiResponse goes through WxLoginHandler, which holds the activity weakly, to
 * handleLoginResult on the main thread; success stores the returned token and opens IndexActivity.
 * The remaining clickable views lead to password recovery, a call dialog, the login page or the
 * home screen.
 */
package com.evvolin.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.evvolin.R;
import com.evvolin.api.UserApi;
import com.evvolin.base.BaseActivity;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.AppUtils;
import com.evvolin.util.StringUtils;
import com.evvolin.view.OneButtonDialog;
import com.evvolin.view.PasswordToggleEditText;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class WXLoginActivity extends BaseActivity {

    private static String logTag = "WXLoginActivity";

    @BindView(R.id.title_back_iB)
    ImageButton titleBackIB;
    @BindView(R.id.title_tv)
    TextView titleTv;
    @BindView(R.id.title_home_iB)
    ImageButton titleHomeIB;
    @BindView(R.id.act_wx_login_wx_name)
    TextView actWxLoginWxName;
    @BindView(R.id.act_wx_login_register_phone_iv)
    ImageView actWxLoginRegisterPhoneIv;
    @BindView(R.id.act_wx_login_register_phone_et)
    EditText actWxLoginRegisterPhoneEt;
    @BindView(R.id.act_wx_login_register_key_iv)
    ImageView actWxLoginRegisterKeyIv;
    @BindView(R.id.act_wx_login_register_key_et)
    PasswordToggleEditText actWxLoginRegisterKeyEt;
    @BindView(R.id.act_wx_login_tvbtn)
    TextView actWxLoginTvbtn;
    @BindView(R.id.act_wx_login_find_password)
    TextView actWxLoginFindPassword;
    @BindView(R.id.act_wx_login_register)
    LinearLayout actWxLoginRegister;
    @BindView(R.id.act_wx_login_servicephone)
    TextView actWxLoginServicephone;
    /**
     * These four come from the launching intent's extras and stay null when no extras bundle was
     * supplied. They are sent unchanged with every login attempt.
     */
    private String openId;
    private String unionId;
    private String nickName;
    private String accessToken;

    /**
     * Each instance creates its own in onCreate, so results go to the instance that sent the
     * request.
     */
    private WxLoginHandler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_wx_login_layout);
        ButterKnife.bind(this);

        // Must be assigned before any submission, because submitWxLogin's thread posts
        // through it.
        handler = new WxLoginHandler(this);

        titleTv.setText("登录");
        titleHomeIB.setBackgroundResource(R.mipmap.home);

        Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            openId = bundle.getString("open_id");
            unionId = bundle.getString("union_id");
            nickName = bundle.getString("nick_name");
            accessToken = bundle.getString("access_token");
            // Only set when extras exist; otherwise the label keeps the layout's own text.
            actWxLoginWxName.setText("微信昵称：" + nickName);
        }
    }

    @OnClick({R.id.act_wx_login_find_password, R.id.act_wx_login_servicephone, R.id.act_wx_login_tvbtn, R.id.title_back_iB, R.id.title_home_iB})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.act_wx_login_find_password:
                startActivity(new Intent(WXLoginActivity.this, FindPasswordPhoneActivity.class));
                break;
            case R.id.act_wx_login_servicephone:
                AppUtils.showCallDialog(WXLoginActivity.this, actWxLoginServicephone);
                break;
            case R.id.act_wx_login_tvbtn:
                login();
                break;
            case R.id.title_back_iB:
                finish();
                break;
            case R.id.title_home_iB:
                // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing IndexActivity
                // in the task instead of stacking another one, and the index extra of 0 is passed
                // for it to read. This screen then finishes.
                Intent intent = new Intent(WXLoginActivity.this, IndexActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("index", 0);
                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;
        }
    }

    @OnClick(R.id.act_wx_login_register)
    public void onViewClicked() {
        // The register row reuses LoginActivity and passes a "page" extra of 1 rather than opening
        // a screen of its own.
        Intent intent = new Intent(WXLoginActivity.this,LoginActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("page",1);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * 微信授权登录
     */
    private void login() {
        // The same device id is later sent twice, as both the deviceId and the token arguments of
        // submitWxLogin.
        String deviceId = StringUtils.getDeviceId(this);
        final String phone = actWxLoginRegisterPhoneEt.getText().toString();
        final String password = actWxLoginRegisterKeyEt.getText().toString();

        // Only the phone number is checked before submitting. The password is sent as typed, even
        // when empty.
        if (!StringUtils.isValidPhone(phone)) {
            Toast.makeText(WXLoginActivity.this, "手机号输入错误", Toast.LENGTH_LONG).show();
            return;
        }

        // app_info is a bracketed label built from Build.MODEL and Build.VERSION.RELEASE.
        submitWxLogin(phone,
                password,
                deviceId,
                deviceId,
                " （手机：" + Build.MODEL + ", 版本：" + Build.VERSION.RELEASE + "）",
                openId,
                unionId,
                nickName,
                accessToken);
    }

    /**
     * 微信授权登录
     */
    private void submitWxLogin(final String phone, final String password, final String deviceId, final String token, final String app_info,
                                      final String openId,final String unionId,final String nickName,final String accessToken) {
        // The network call runs off the main thread. On IOException or JSONException a failure
        // toast is posted instead.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Expects a JSON object with an integer result_code and a string
                    // result_message. A missing key raises JSONException and ends in the failure
                    // toast.
                    JSONObject jsonObject = new JSONObject(UserApi.loginWithSocial(phone, password, deviceId, token, app_info,openId,unionId,nickName,accessToken));
                    Log.e(logTag, jsonObject.toString());
                    Message message = new Message();
                    message.obj = new ApiResponse(jsonObject.getInt("result_code"), jsonObject.getString("result_message"));
                    // message.obj carries the ApiResponse and no what code is set, since the
                    // handler treats every message as a login result.
                    handler.sendMessage(message);
                } catch (IOException e) {
                    e.printStackTrace();
                    postLoginFailure();
                } catch (JSONException e) {
                    e.printStackTrace();
                    postLoginFailure();
                }
            }
        }).start();
    }

    /**
     * handler.post moves the toast onto the main thread that owns the handler, because the worker
     * thread calling this cannot show it. The application context means the toast does not depend
     * on the activity.
     */
    private void postLoginFailure() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), "登录失败，请检查网络后重试", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Static, so it holds no implicit reference to the outer activity, and it reaches the activity
     * only through a WeakReference. A pending message therefore does not keep a finished activity
     * in memory. If the activity has already been collected, the message is dropped.
     */
    static class WxLoginHandler extends Handler{
        WeakReference<WXLoginActivity> activityRef;

        WxLoginHandler(WXLoginActivity activity){
            activityRef = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            WXLoginActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Casts msg.obj to ApiResponse, since submitWxLogin is the only sender of messages.
            // Runnables from postLoginFailure are run by the Handler directly and never reach
            // handleMessage.
            activity.handleLoginResult((ApiResponse) msg.obj);
        }
    }

    /**
     * 处理登录结果
     */
    private void handleLoginResult(ApiResponse response) {
        // On STATUS_OK the response message is the session token. It is saved persistently through
        // AppUtils.saveToken and cached in AppUtils.token with loggedIn set, then IndexActivity is
        // brought up with index 4 and this screen finishes. Code 1 shows the message in a
        // one-button dialog, and any other code is ignored without feedback.
        switch (response.getCode()) {
            case AppUtils.STATUS_OK:
                AppUtils.loggedIn = true;
                AppUtils.saveToken(WXLoginActivity.this, response.getMessage());
                AppUtils.token = response.getMessage();
                Intent intent = new Intent(WXLoginActivity.this, IndexActivity.class);
                Bundle bundle = new Bundle();
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                bundle.putInt("index", 4);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
                break;
            case 1:
                OneButtonDialog.Builder builder = new OneButtonDialog.Builder(WXLoginActivity.this);
                builder.setMessage(response.getMessage());
                builder.setTitle("温馨提示");
                builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Clears only the password on dismiss, so the user retypes it while the
                        // phone number stays filled.
                        actWxLoginRegisterKeyEt.setText("");
                    }
                });
                builder.create().show();
                break;
            default:
                break;
        }
    }
}
