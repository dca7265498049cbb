/*
 * Collects a real name, an ID card number and, unless userType is 1, a bank card number to verify
 * a password reset, then moves on to the reset screen. onCreate reads user_type and
 * reset_password_token from the intent before building views, because initViews and submitForm
 * branch on userType. submitForm checks the inputs in a fixed order; when all pass, requestVerify
 * calls UserApi.verifyIdCard on a worker thread. The reply goes through the weakly held
 * ActivityHandler to handleResult on the main thread, which opens FindPasswordResetActivity with
 * the returned token or passes the failure to handleResponse.
 */
package com.evvolin.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.api.UserApi;
import com.evvolin.base.BaseActivity;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.AppUtils;
import com.evvolin.util.StringUtils;
import com.evvolin.view.OneButtonDialog;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPasswordIdCardActivity extends BaseActivity implements View.OnClickListener {

    private EditText realNameEt;
    private EditText idCardEt;
    private EditText bankCardEt;
    private TextView submitButton;
    private TextView servicePhoneView;

    private LinearLayout bankCardLayout;
    private View bankCardDivider;

    /**
     * 1 means the bank card row is hidden and not checked or sent; any other value requires it.
     */
    private int userType;
    /**
     * Token from the previous step, sent with the verify request. The next screen gets the token
     * carried in the reply, not this one.
     */
    private String resetPasswordToken;

    //标题栏
    private RelativeLayout titleBar;
    private TextView titleText;
    private ImageButton backButton;
    private ImageButton homeButton;

    /**
     * Each instance has its own, created in onCreate, so a pending verify reply reaches the
     * instance that asked.
     */
    private ActivityHandler verifyHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        verifyHandler = new ActivityHandler(this);
        // getExtras must not be null, so this screen has to be started with extras. A missing
        // user_type reads as 0 and shows the bank card form.
        Bundle bundle = getIntent().getExtras();
        userType = bundle.getInt("user_type");
        resetPasswordToken = bundle.getString("reset_password_token");
        initViews();
        bindListeners();
    }

    private void initViews() {
        // initTitleBar must follow setContentView, since it finds the title bar in this layout.
        setContentView(R.layout.act_find_password_idcard_layout);
        initTitleBar();
        realNameEt = (EditText) findViewById(R.id.act_find_password_idcard_real_name_et);
        idCardEt = (EditText) findViewById(R.id.act_find_password_idcard_idcard_et);
        bankCardEt = (EditText) findViewById(R.id.act_find_password_idcard_bank_card_et);
        submitButton = (TextView) findViewById(R.id.act_find_password_idcard_tvbtn);
        servicePhoneView = (TextView) findViewById(R.id.act_find_password_servicephone);
        bankCardLayout = (LinearLayout) findViewById(R.id.act_find_password_idcard_bank_card_ll);
        bankCardDivider = findViewById(R.id.act_find_password_idcard_bank_card_view);

        // Hides both the row and its divider. The bank card field is still looked up above but
        // never read for this user type.
        if (userType == 1) {
            bankCardLayout.setVisibility(View.GONE);
            bankCardDivider.setVisibility(View.GONE);
        }
    }

    private void initTitleBar(){
        titleBar = (RelativeLayout)findViewById(R.id.act_find_password_idcard_title);
        titleText = (TextView)titleBar.findViewById(R.id.title_tv);
        backButton = (ImageButton)titleBar.findViewById(R.id.title_back_iB);
        homeButton = (ImageButton)titleBar.findViewById(R.id.title_home_iB);
        //初始化标题栏
        titleText.setText("回答问题");
        //设置后退键可见
        backButton.setVisibility(View.VISIBLE);
        //设置主页键不可见
        homeButton.setVisibility(View.INVISIBLE);
        //设置后退交互
        backButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    private void bindListeners() {
        submitButton.setOnClickListener(this);
        servicePhoneView.setOnClickListener(this);
    }

    /*判断表单信息输入格式*/
    private void submitForm() {
        final String realName = realNameEt.getText().toString();
        final String idCard = idCardEt.getText().toString();
        // Each branch shows the dialog only for the first failing check and sends the request only
        // when every check passes. For userType 1 the order is empty name, empty ID, name over 10
        // characters, invalid ID, and the bank card is sent as an empty string.
        if (userType == 1) {
            OneButtonDialog.Builder daiLog = new OneButtonDialog.Builder(this);
            daiLog.setTitle("温馨提示");
            daiLog.setPositiveButton("确定",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            if (StringUtils.isEmpty(realName)) {
                daiLog.setMessage("请输入真实姓名");
                daiLog.create().show();
            } else if (StringUtils.isEmpty(idCard)) {
                daiLog.setMessage("请输入身份证号");
                daiLog.create().show();
            } else {
                // A 10-character name passes and an 11-character one is refused; the length is
                // counted in chars, untrimmed.
                if (realName.length() > 10) {
                    daiLog.setMessage("真实姓名长度过长");
                    daiLog.create().show();
                } else {
                    if (!StringUtils.isValidIdCard(idCard)) {
                        daiLog.setMessage("身份证号输入有误，请重新输入");
                        daiLog.create().show();
                    } else {
                        requestVerify(realName, idCard, "", resetPasswordToken, userType);
                    }
                }
            }
            return;
        }

        final String bankCard = bankCardEt.getText().toString();

        // The builder gets its title and button first and its message per branch; create() is
        // reached only on a failing check.
        OneButtonDialog.Builder daiLog = new OneButtonDialog.Builder(this);
        daiLog.setTitle("温馨提示");
        daiLog.setPositiveButton("确定",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // For other user types, an empty bank card check follows the ID check and the bank card
        // format check comes last. So an empty name with a bad card reports only the name.
        if (StringUtils.isEmpty(realName)) {
            daiLog.setMessage("请输入真实姓名");
            daiLog.create().show();
        } else if (StringUtils.isEmpty(idCard)) {
            daiLog.setMessage("请输入身份证号");
            daiLog.create().show();
        } else if (StringUtils.isEmpty(bankCard)) {
            daiLog.setMessage("请输入银行卡号");
            daiLog.create().show();
        } else {
            if (realName.length() > 10) {
                daiLog.setMessage("真实姓名长度过长");
                daiLog.create().show();
            } else {
                if (!StringUtils.isValidIdCard(idCard)) {
                    daiLog.setMessage("身份证号输入有误，请重新输入");
                    daiLog.create().show();
                } else {
                    if (!StringUtils.isValidBankCard(bankCard)) {
                        daiLog.setMessage("银行卡号输入有误，请重新输入");
                        daiLog.create().show();
                    } else {
                        requestVerify(realName, idCard, bankCard, resetPasswordToken, userType);
                    }
                }
            }
        }
    }

    private void requestVerify(final String name, final String idCard, final String bankCard,
                               final String resetToken, final int userType) {
        // No loading indicator is shown here, and nothing is posted on an IO or JSON failure, so
        // only a successful parse reaches handleResult.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject(UserApi.verifyIdCard(name, idCard, bankCard, resetToken, userType));
                    Message msg = new Message();
                    msg.obj = new ApiResponse(json.getInt("result_code"), json.getString("result_message"));
                    verifyHandler.sendMessage(msg);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Static, so it holds no implicit reference to the activity. The WeakReference lets a closed
     * screen be collected while a request is pending, and in that case the reply is dropped.
     */
    static class ActivityHandler extends Handler {
        WeakReference<FindPasswordIdCardActivity> activityRef;

        ActivityHandler(FindPasswordIdCardActivity ref) {
            this.activityRef = new WeakReference<FindPasswordIdCardActivity>(ref);
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            FindPasswordIdCardActivity activity = activityRef.get();
            if (activity != null) {
                activity.handleResult((ApiResponse) msg.obj);
            }
        }
    }

    private void handleResult(ApiResponse result) {
        // On success result_message carries the new reset token, not display text. It is forwarded
        // as reset_password_token, and this screen finishes so going back skips the verification
        // step.
        if (result.getCode() == AppUtils.STATUS_OK) {
            Intent intent = new Intent(this, FindPasswordResetActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("reset_password_token", result.getMessage());
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        } else {
            handleResponse(result);
        }
    }

    @Override
    public void onClick(View view) {
        // One listener serves both views and picks the action by view id. The phone case passes
        // the view itself to showCallDialog.
        switch (view.getId()) {
            case R.id.act_find_password_idcard_tvbtn:
                submitForm();
                break;
            case R.id.act_find_password_servicephone:
                AppUtils.showCallDialog(this,servicePhoneView);
            default:
                break;
        }
    }
}
