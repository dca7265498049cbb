/*
 * Second step of changing the bound phone number. The user enters a new number and solves an image
 * captcha to get an SMS code, then submits that code together with the password from the
 * "password" extra. Each network call runs on its own thread and posts its result to its own
 * Handler (imageHandler, sendCodeHandler or verifyHandler), so views change only on the main
 * thread. A successful SMS request starts a 60-second CodeTimer that blocks the resend button, and
 * finish cancels it. A successful change opens ChangePhoneSuccessActivity; other results go to the
 * inherited handleResponse.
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

import com.evvolin.R;
import com.evvolin.api.SecurityApi;
import com.evvolin.api.UserApi;
import com.evvolin.base.BaseActivity;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.CountDownTimerBase;
import com.evvolin.util.StringUtils;
import com.evvolin.view.OneButtonDialog;
import com.evvolin.util.AppUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class MysafecenterPhoneChange2Activity extends BaseActivity {

    private RelativeLayout titleBar;
    private TextView titleText;
    private ImageButton backButton;
    private ImageButton homeButton;

    private ImageView captchaImage;
    private EditText captchaEt;
    private EditText smsCodeEt;
    private EditText phoneEt;
    private TextView getCodeButton;
    private TextView nextButton;

    /**
     * Static, so it is shared by every instance of this activity. It stays null until the first
     * SMS request succeeds and is replaced by a new timer on each later success.
     */
    private static CodeTimer countdownTimer;
    /**
     * Taken from the "password" extra and sent unchanged with the final change request; this
     * screen never shows or edits it.
     */
    private String password;
    private String logTag = "MysafecenterPhoneChange2Activity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bu = getIntent().getExtras();
        // getExtras() is null when the intent carries no extras, so this screen expects to be
        // started with a "password" extra.
        password = bu.getString("password");
        initView();
        // initListener also starts the first captcha download, so a captcha is requested as soon
        // as the screen opens.
        initListener();
    }

    private void initView() {
        setContentView(R.layout.act_mysafecenter_phone_change2_layout);// 替换视图
        checkNetwork();

        titleBar = (RelativeLayout) findViewById(R.id.act_mysafecenter_phone_change2_title);
        titleText = (TextView) titleBar.findViewById(R.id.title_tv);
        backButton = (ImageButton) titleBar.findViewById(R.id.title_back_iB);
        homeButton = (ImageButton) titleBar.findViewById(R.id.title_home_iB);

        captchaImage = (ImageView) findViewById(R.id.act_mysafecenter_phone_change2_identifying_code_pic_image);
        captchaEt = (EditText) findViewById(R.id.act_mysafecenter_phone_change2_identifying_code_pic_et);
        smsCodeEt = (EditText) findViewById(R.id.act_mysafecenter_phone_change2_identifying_code_et);
        phoneEt = (EditText) findViewById(R.id.act_mysafecenter_phone_change2_phone_et);

        getCodeButton = (TextView) findViewById(R.id.act_mysafecenter_phone_change2_identifying_code_get);
        nextButton = (TextView) findViewById(R.id.act_mysafecenter_phone_change2_tv_btn);
    }

    private void initListener() {
        titleText.setText("修改手机号码");
        homeButton.setVisibility(View.VISIBLE);
        homeButton.setBackgroundResource(R.mipmap.login);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        homeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MysafecenterPhoneChange2Activity.this, IndexActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("index", 4);
                intent.putExtras(bundle);
                // 关键的一句，将新的activity 置为栈顶
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                // Unlike the back button, home finishes this activity explicitly, and the
                // overridden finish then cancels any running countdown.
                MysafecenterPhoneChange2Activity.this.finish();
            }

        });
        /**
         * 加载验证码
         */
        loadCaptcha();

        // Tapping the image downloads a new captcha; the captcha fetch and the later SMS request
        // both send StringUtils.getDeviceId for the application context.
        captchaImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadCaptcha();
            }
        });

        getCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkSendSms();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkSubmit();
            }
        });
    }

    private void loadCaptcha() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Only the decoded Bitmap is passed to the main thread, and the stream is
                    // closed first. On IOException nothing is posted, so the current image stays
                    // and the user can tap to retry. If the bytes are not an image, decodeStream
                    // yields null and showCaptcha clears the view.
                    InputStream imageStream = UserApi.getVerifyImage(StringUtils.getDeviceId(getApplicationContext()));
                    Log.e("", imageStream.toString());

                    Message msg = new Message();
                    msg.obj = BitmapFactory.decodeStream(imageStream);
                    imageStream.close();
                    imageHandler.sendMessage(msg);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 图片验证码
     */
    private Handler imageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            showCaptcha((Bitmap) msg.obj);
        }
    };

    /**
     * 验证码刷新
     */
    private void showCaptcha(Bitmap bitmap) {
        captchaImage.setImageBitmap(bitmap);
    }

    /**
     * 短信验证码
     */
    private void checkSendSms() {
        String phone = phoneEt.getText().toString();
        String authCode = captchaEt.getText().toString();

        OneButtonDialog.Builder builder = new OneButtonDialog.Builder(this);
        builder.setTitle("温馨提示");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // The phone is checked before the captcha. The captcha answer is checked only for length
        // 4: for example, "ab1" is rejected without a request, while any four characters are sent
        // to the server.
        if (!StringUtils.isValidPhone(phone)) {
            builder.setMessage("手机号码输入有误，请重新输入");
            builder.create().show();
        } else if (authCode.length() != 4) {
            builder.setMessage("您输入的图片验证码有误，请重新输入");
            builder.create().show();
        } else {
            // getCodeButton becomes unclickable only once a request succeeds and the timer ticks,
            // so before that every tap runs these checks again.
            requestSmsCode(phone, authCode);
        }

    }

    private void requestSmsCode(final String phone, final String authCode) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Sends the new phone, the device id and the captcha answer. All three
                    // exception types are turned into the same code-1 "network error" response for
                    // sendCodeHandler.
                    JSONObject jo = new JSONObject(SecurityApi.submitPhoneStep2VerifyMessage(phone,
                            StringUtils.getDeviceId(getApplicationContext()), authCode));
                    Log.e(logTag, jo.toString());
                    Message msg = new Message();
                    msg.obj = new ApiResponse(jo.getInt("result_code"),
                            jo.getString("result_message"));
                    sendCodeHandler.sendMessage(msg);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    sendCodeHandler.sendMessage(sendCodeHandler.obtainMessage(0, new ApiResponse(1, "网络异常，请稍后重试")));
                } catch (JSONException e) {
                    e.printStackTrace();
                    sendCodeHandler.sendMessage(sendCodeHandler.obtainMessage(0, new ApiResponse(1, "网络异常，请稍后重试")));
                } catch (IOException e) {
                    e.printStackTrace();
                    sendCodeHandler.sendMessage(sendCodeHandler.obtainMessage(0, new ApiResponse(1, "网络异常，请稍后重试")));
                }
            }
        }).start();
    }

    /**
     * 获取短信验证码
     */
    private Handler sendCodeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            handleSmsResult((ApiResponse) msg.obj);
        }
    };

    private void handleSmsResult(ApiResponse response) {
        if (response.getCode() == AppUtils.STATUS_OK) {
            // The timer is built with 60000 ms in total and a 1000 ms interval. The label shows
            // millisUntilFinished / 1000 using integer division, so 59400 ms shows "59秒后重新发送".
            countdownTimer = new CodeTimer(60000, 1000);
            countdownTimer.start();
        } else {
            handleResponse(response);
        }
    }

    /**
     * Inner, non-static class, so its callbacks reach getCodeButton and isFinishing of the
     * activity that created it.
     */
    class CodeTimer extends CountDownTimerBase {

        public CodeTimer(long theMillisInFuture, long countDownInterval) {
            super(theMillisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // If the activity is finishing, the timer cancels itself instead of touching the
            // button. Otherwise each tick keeps the button unclickable and rewrites the countdown
            // text.
            if (isFinishing()) {
                cancel();
            } else {
                getCodeButton.setClickable(false);
                getCodeButton.setText("" + millisUntilFinished / 1000 + "秒后重新发送");
            }

        }

        @Override
        public void onFinish() {
            // Makes the button clickable again, with the text "get again", so a new SMS code can
            // be requested.
            getCodeButton.setText("重新获取");
            getCodeButton.setClickable(true);
        }


    }

    /**
     * 验证短信验证码
     */
    private void checkSubmit() {
        String phone = phoneEt.getText().toString();
        String smsCode = smsCodeEt.getText().toString();

        OneButtonDialog.Builder builder = new OneButtonDialog.Builder(this);
        builder.setTitle("温馨提示");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Only the SMS code is validated, and only by its length of 6. The phone number is read
        // again from its field at this moment rather than remembered from the SMS request.
        if (smsCode.length() != 6) {
            builder.setMessage("您输入的短信验证码有误，请重新输入");
            builder.create().show();
        } else {
            requestChangePhone(smsCode, phone, password);
        }
    }

    private void requestChangePhone(final String smsCode, final String phone, final String pass) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Sends the SMS code, the phone number and the password; a parsed reply
                    // reaches verifyHandler as an ApiResponse.
                    JSONObject jo = new JSONObject(SecurityApi.submitPhoneStep2(smsCode,
                            phone, pass));
                    Log.e(logTag, jo.toString());
                    Message msg = new Message();
                    msg.obj = new ApiResponse(jo.getInt("result_code"),
                            jo.getString("result_message"));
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
     * 短信验证
     */
    private Handler verifyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            handleChangeResult((ApiResponse) msg.obj);
        }
    };

    private void handleChangeResult(ApiResponse rp) {
        if (rp.getCode() == AppUtils.STATUS_OK) {
            // On success, the success screen is started on top; this activity is not finished
            // here.
            startActivity(new Intent(this, ChangePhoneSuccessActivity.class));
        } else {
            handleResponse(rp);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // 未请求过短信验证码时计时器尚未创建
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }


}
