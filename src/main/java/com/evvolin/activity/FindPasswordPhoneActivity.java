/*
 * Runs the first step of phone-based password recovery. It loads a picture captcha for the device
 * id, asks for an SMS code using the phone number and captcha, then submits the SMS code along
 * with the reset token that the send returned. Each network call runs on a new thread and posts a
 * Bitmap or ApiResponse to one of three handlers, which call back into the activity on the main
 * thread. A successful send stores resetToken and starts a 60-second countdown on the SMS button.
 * The verify reply picks the next screen by user_type, while a failed send or a FLAG_TWO reply
 * reloads the captcha.
 */
package com.evvolin.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvolin.R;
import com.evvolin.api.UserApi;
import com.evvolin.base.BaseActivity;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.AppUtils;
import com.evvolin.util.CountDownTimerBase;
import com.evvolin.util.StringUtils;
import com.evvolin.view.OneButtonDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPasswordPhoneActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Tag for the Log call in sendSmsCode.
     */
    private String logTag = "FindPasswordPhoneActivity";

    /**
     * Each instance creates its own handlers in onCreate, so results go to the instance that
     * started the request.
     */
    private SmsSendHandler smsSendHandler;
    /**
     * Receives the decoded captcha Bitmap posted by the loadCaptcha thread and shows it.
     */
    private CaptchaHandler captchaHandler;
    /**
     * Receives the ApiResponse posted by verifySmsCode and passes it to handleVerifyResult.
     */
    private VerifyResultHandler verifyHandler;

    private EditText phoneEdit;                                                     //手机号码编辑框
    private EditText verifyCodeEdit;                                                //图形验证码编辑框
    private EditText smsCodeEdit;                                                   //短信验证码编辑框
    private ImageView verifyCodeImage;                                              //图形验证码图片

    private TextView smsCodeButton;                                                 //短信验证码按钮
    private TextView nextButton ;                                                   //下一步
    private TextView servicePhoneView;                                              //客服

    /**
     * Static and replaced on each successful send. onTick cancels its own instance, not the one in
     * this field.
     */
    private static SmsCountDownTimer countDownTimer;                                //短信按钮计时器
    /**
     * Written only by handleSendResult after a send returns STATUS_OK, and read by submitSmsCode
     * for the verify request.
     */
    private String resetToken;                                                      //密码重置Token

    private RelativeLayout titleLayout;
    private TextView titleText;
    private ImageButton backButton;
    private ImageButton homeButton;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handlers are created before initListeners, because initListeners starts loadCaptcha
        // and its thread posts to captchaHandler.
        smsSendHandler = new SmsSendHandler(this);
        captchaHandler = new CaptchaHandler(this);
        verifyHandler = new VerifyResultHandler(this);
        initViews();
        initListeners();
    }

    
    private void initViews() {
        // The layout must be set before any findViewById call below, or the lookups find nothing.
        setContentView(R.layout.act_find_password_layout);
        initTitle();
        smsCodeButton = (TextView)findViewById(R.id.act_find_password_sms_code_tv) ;
        nextButton= (TextView)findViewById(R.id.act_find_password_tvbtn);
        phoneEdit = (EditText)findViewById(R.id.act_find_password_phone);
        verifyCodeEdit = (EditText)findViewById(R.id.act_find_password_verify_code);
        smsCodeEdit = (EditText)findViewById(R.id.act_find_password_sms_code);
        verifyCodeImage = (ImageView)findViewById(R.id.act_find_password_verify_code_iv);
        servicePhoneView = (TextView)findViewById(R.id.act_find_password_servicephone);
    }


    private void initTitle() {
        titleLayout = (RelativeLayout) findViewById(R.id.act_find_password_title);
        // The title views are looked up inside titleLayout so that the shared title ids resolve to
        // this screen's bar.
        titleText = (TextView) titleLayout.findViewById(R.id.title_tv);
        backButton = (ImageButton) titleLayout.findViewById(R.id.title_back_iB);
        homeButton = (ImageButton) titleLayout.findViewById(R.id.title_home_iB);
        titleText.setText("找回登录密码");
        backButton.setVisibility(View.VISIBLE);
        // INVISIBLE hides the home button but keeps its space in the bar.
        homeButton.setVisibility(View.INVISIBLE);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
    
    private void initListeners() {
        smsCodeButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        verifyCodeImage.setOnClickListener(this);
        servicePhoneView.setOnClickListener(this);
        //进入页面即为图形验证码赋值，以后如果点击更新图形验证码，则只是重新请求图片
        loadCaptcha(StringUtils.getDeviceId(this));
    }

    /**
     * On IOException no message is posted and the old image
     * stays. If the data cannot be decoded, decodeStream gives null and the image view is cleared.
     */
    private void loadCaptcha(final String deviceId) {
        //获得图片的输入流
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // The same device id is sent with the SMS request in requestSmsCode, so the
                    // captcha and the send use one identifier.
                    InputStream captchaStream = UserApi.getVerifyImage(deviceId);
                    Message message = new Message();
                    message.obj = BitmapFactory.decodeStream(captchaStream);
                    // The stream is closed after decoding and before the post, so the handler only
                    // ever gets a finished Bitmap.
                    captchaStream.close();
                    // The Bitmap goes through the handler because setImageBitmap must run on the
                    // main thread, not on this worker.
                    captchaHandler.sendMessage(message);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void showCaptcha(Bitmap bitmap) throws IOException {
        verifyCodeImage.setImageBitmap(bitmap);
    }


    private void requestSmsCode() {
        // Phone and captcha are sent exactly as typed, with no checks here. A rejected value comes
        // back as a non-OK code and is handled in handleSendResult.
        String phone = phoneEdit.getText().toString();
        String captcha = verifyCodeEdit.getText().toString();
        sendSmsCode(phone, StringUtils.getDeviceId(this), captcha);
    }

    /**
     * On any exception the stack trace is printed and code 1 with a network message is posted,
     * which handleSendResult shows; the button keeps its current state.
     */
    private void sendSmsCode(final String phone, final String device, final String captcha) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // getInt and getString throw JSONException when result_code or result_message
                    // is missing, and that path posts the network message below.
                    JSONObject jsonObject = new JSONObject(UserApi.verifyPasswordPhoneCode(phone, device, captcha));

                    //result_message carries the reset token, so only the code is logged
                    Log.e(logTag, "result_code: " + jsonObject.getInt("result_code"));
                    Message message = new Message();
                    message.obj = new ApiResponse(jsonObject.getInt("result_code"),
                            jsonObject.getString("result_message"));
                    smsSendHandler.sendMessage(message);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    // obtainMessage(0, obj) builds the same shape as the success path, with what =
                    // 0 and an ApiResponse in obj.
                    smsSendHandler.sendMessage(smsSendHandler.obtainMessage(0, new ApiResponse(1, "网络异常，请稍后重试")));
                } catch (JSONException e) {
                    e.printStackTrace();
                    smsSendHandler.sendMessage(smsSendHandler.obtainMessage(0, new ApiResponse(1, "网络异常，请稍后重试")));
                } catch (IOException e) {
                    e.printStackTrace();
                    smsSendHandler.sendMessage(smsSendHandler.obtainMessage(0, new ApiResponse(1, "网络异常，请稍后重试")));
                }
            }
        }).start();
    }

    private void handleSendResult(ApiResponse apiResponse) {
        if (apiResponse.getCode() == AppUtils.STATUS_OK) {
            // The grey background marks the button as waiting. SmsCountDownTimer.onFinish sets it
            // back to blue_common.
            smsCodeButton.setBackgroundResource(R.color.grey);
            // 60 * 1000 = 60000 ms, ticking every 1000 ms, so the label counts down from about 59
            // to 0.
            countDownTimer = new SmsCountDownTimer(60 * 1000, 1000);
            countDownTimer.start();
            resetToken = apiResponse.getMessage();          //发送信息后result_message存储了resetToken
        } else {
            loadCaptcha(StringUtils.getDeviceId(this));           //如果发送信息失败也更新验证码
            handleResponse(apiResponse);
        }
    }

    private void submitSmsCode() {
        String smsCode = smsCodeEdit.getText().toString();
        // Only the SMS code field is checked here. Phone and captcha were already used by the
        // send.
        if (StringUtils.isEmpty(smsCode)) {
            Toast.makeText(this, "请填写信息！", Toast.LENGTH_LONG).show();
        } else {
            // Passes the token stored by the last successful send, not a value read from the
            // screen.
            verifySmsCode(resetToken, smsCode);
        }
    }


    private void verifySmsCode(final String resetToken, final String smsCode) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject;
                    // The request pairs the reset token from the send step with the SMS code the
                    // user typed.
                    jsonObject = new JSONObject(UserApi.resetPasswordStepPhone(resetToken, smsCode));
                    Message message = new Message();
                    // result_object is read only on STATUS_OK, so a failure reply may leave it out
                    // without causing a JSONException.
                    if (jsonObject.getInt("result_code") == AppUtils.STATUS_OK) {
                        message.obj = new ApiResponse(jsonObject.getInt("result_code"),
                                jsonObject.getString("result_message"),
                                jsonObject.getJSONObject("result_object"));
                    } else {
                        message.obj = new ApiResponse(jsonObject.getInt("result_code"),
                                jsonObject.getString("result_message"));
                    }
                    verifyHandler.sendMessage(message);
                } catch (UnsupportedEncodingException e) {
                    // In these catch blocks the trace is printed and no message is posted, so the
                    // screen gets no reply for that attempt.
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    
    private void handleVerifyResult(ApiResponse apiResponse) throws JSONException {
        if (apiResponse.getCode() == AppUtils.STATUS_OK) {
            // getData() is the result_object stored in verifySmsCode. A missing user_type throws
            // JSONException, which VerifyResultHandler catches.
            int userType = apiResponse.getData().getInt("user_type");
            // A user_type of 0 goes straight to setting a new password. Any other value goes to
            // the ID-card step and forwards user_type, for example 1 leads to
            // FindPasswordIdCardActivity.
            if (userType == 0) {
                Intent intent = new Intent(FindPasswordPhoneActivity.this, FindPasswordResetActivity.class);
                Bundle bundle = new Bundle();
                // The token passed on is the verify reply's result_message, not the resetToken
                // field. The next screen reads it under reset_password_token.
                bundle.putString("reset_password_token", apiResponse.getMessage());
                intent.putExtras(bundle);
                startActivity(intent);
                // Finishing removes this screen, so going back from the next step does not return
                // here.
                finish();
            } else {
                Intent intent = new Intent(FindPasswordPhoneActivity.this, FindPasswordIdCardActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("reset_password_token", apiResponse.getMessage());
                bundle.putInt("user_type", userType);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            }
            
        } else if (apiResponse.getCode() == AppUtils.FLAG_TWO) {
            OneButtonDialog.Builder builder = new OneButtonDialog.Builder(FindPasswordPhoneActivity.this);
            builder.setMessage(apiResponse.getMessage());
            builder.setTitle("温馨提示");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // The captcha reloads only after the user taps the dialog's button, not when
                    // the dialog opens.
                    loadCaptcha(StringUtils.getDeviceId(FindPasswordPhoneActivity.this));
                }
            });
            builder.create().show();
        } else {
            handleResponse(apiResponse);
            
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches clicks for the four views that initListeners registers to this activity.
        switch (v.getId()) {
            case R.id.act_find_password_sms_code_tv:
                requestSmsCode();
                break;
            case R.id.act_find_password_tvbtn:
                submitSmsCode();
                break;
            case R.id.act_find_password_servicephone:
                AppUtils.showCallDialog(FindPasswordPhoneActivity.this, servicePhoneView);
                break;
            case R.id.act_find_password_verify_code_iv:     //更新图形验证码
                loadCaptcha(StringUtils.getDeviceId(FindPasswordPhoneActivity.this));
            default:
                break;
        }
    }


    /**
     * The handler is static and holds only a weak reference, so a queued message does not keep a
     * closed activity alive. If the activity is gone, the message is dropped.
     */
    static class CaptchaHandler extends Handler {
        WeakReference<FindPasswordPhoneActivity> captchaActivityRef;

        CaptchaHandler(FindPasswordPhoneActivity activity) {
            captchaActivityRef = new WeakReference<FindPasswordPhoneActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            FindPasswordPhoneActivity captchaActivity = captchaActivityRef.get();
            // A collected activity means the screen is gone, so the result is ignored.
            if (captchaActivity == null) {
                return;
            }
            try {
                captchaActivity.showCaptcha((Bitmap) msg.obj);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Delivers send results to handleSendResult on the main thread, with the same weak-reference
     * guard as CaptchaHandler.
     */
    static class SmsSendHandler extends Handler {
        WeakReference<FindPasswordPhoneActivity> sendActivityRef;

        SmsSendHandler(FindPasswordPhoneActivity activity) {
            sendActivityRef = new WeakReference<FindPasswordPhoneActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            FindPasswordPhoneActivity sendActivity = sendActivityRef.get();
            if (sendActivity == null) {
                return;
            }
            sendActivity.handleSendResult((ApiResponse) msg.obj);
        }
    }

    /**
     * Delivers verify results on the main thread. A JSONException from reading user_type is
     * printed and nothing else happens.
     */
    static class VerifyResultHandler extends Handler {
        WeakReference<FindPasswordPhoneActivity> verifyActivityRef;

        VerifyResultHandler(FindPasswordPhoneActivity activity) {
            verifyActivityRef = new WeakReference<FindPasswordPhoneActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            FindPasswordPhoneActivity verifyActivity = verifyActivityRef.get();
            if (verifyActivity == null) {
                return;
            }
            try {
                verifyActivity.handleVerifyResult((ApiResponse) msg.obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * 60秒倒计时
     */
    class SmsCountDownTimer extends CountDownTimerBase {

        /**
         * This is an inner class, so its callbacks can reach smsCodeButton and isFinishing() of
         * the enclosing activity.
         */
        public SmsCountDownTimer(long millisInFuture,long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }


        @Override
        public void onTick(long millisUntilFinished) {

            // A timer that outlives the screen stops itself here instead of updating views of a
            // finishing activity.
            if (isFinishing()){
                cancel();
                return;
            }

            // Clicks are turned off on every tick rather than when the timer starts, so the button
            // stays locked for the whole countdown.
            smsCodeButton.setClickable(false);
            // Integer division truncates, so 59500 ms remaining shows as 59秒后重新发送.
            smsCodeButton.setText(millisUntilFinished / 1000 + "秒后重新发送");
        }

        @Override
        public void onFinish() {
            smsCodeButton.setBackgroundResource(R.color.blue_common);
            smsCodeButton.setText("重新获取");
            // Clicks are turned back on only when the full countdown has run out.
            smsCodeButton.setClickable(true);
        }
    }

}
