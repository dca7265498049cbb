/*
 * Runs the first step of a phone-number change: it shows the current number, sends an SMS code on
 * request with a resend countdown, and verifies that code together with the login password. Each
 * server call runs on its own worker thread and posts an ApiResponse to its own handler:
 * loadPhoneNumber to phoneHandler, requestSendCode to sendCodeHandler and requestVerifyCode to
 * verifyHandler. The phone lookup starts as soon as the views are bound. The password typed at
 * submission is kept in a field and passed to MysafecenterPhoneChange2Activity once verification
 * succeeds; a failed phone lookup leads to LoginActivity instead.
 */
package com.evvolin.framgent;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.activity.LoginActivity;
import com.evvolin.activity.MysafecenterPhoneChange2Activity;
import com.evvolin.api.SecurityApi;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.CountDownTimerBase;
import com.evvolin.view.OneButtonDialog;
import com.evvolin.util.AppUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 更换手机号验证页Fragment
 */
public class MysafecenterPhoneChangeFragment extends Fragment {

    /**
     * Static, so every instance shares it. Each successful send replaces it, and onTick cancels
     * its own instance.
     */
    private static SendCodeCountdown countDownTimer;

    private String logTag = "MysafecenterPhoneChangeFragment";

    /**
     * Assigned in checkAndVerify before the verify request starts and read in handleVerifyResult,
     * so it holds the value from the most recent submission.
     */
    private String password;    // 记录登录密码，传到下一步

    private TextView phoneView;
    private TextView getCodeView;
    private EditText codeInput;
    private EditText keyInput;
    private TextView submitView;

    /**
     * All three handlers are created with no Looper, so they bind to the thread that constructs
     * the fragment and their callbacks can update views; each expects an ApiResponse in obj.
     */
    private Handler phoneHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            showPhoneNumber((ApiResponse) msg.obj);
        }
    };
    private Handler sendCodeHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            startCountdown((ApiResponse) msg.obj);
        }
    };
    private Handler verifyHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            handleVerifyResult((ApiResponse) msg.obj);
        }
    };

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fra_mysafecenter_phone_change_layout, container, false);
        bindViews(view);
        setListeners();
        return view;
    }

    private void bindViews(View view) {
        phoneView = (TextView)view.findViewById(R.id.fra_mysafecenter_phone_change_phone);
        getCodeView = (TextView)view.findViewById(R.id.fra_mysafecenter_phone_change_identifying_code_get);
        codeInput = (EditText)view.findViewById(R.id.fra_mysafecenter_phone_change_identifying_code_et);
        keyInput = (EditText)view.findViewById(R.id.fra_mysafecenter_phone_change_key_et);
        submitView = (TextView)view.findViewById(R.id.fra_mysafecenter_phone_change_tv_btn);
    }

    private void setListeners() {
        // The lookup starts here, after bindViews, because showPhoneNumber writes into phoneView.
        loadPhoneNumber();

        getCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestSendCode();
            }
        });

        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAndVerify();
            }
        });
    }

    /*
     * 加载原手机号
     */
    private void loadPhoneNumber() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // On STATUS_OK, result_message carries the text shown as the phone number. On
                    // a failure the stack trace is printed and nothing is posted, so phoneView is
                    // left unchanged.
                    JSONObject json = new JSONObject(SecurityApi.getPhone());
                    Log.e(logTag, json.toString());
                    Message msg = new Message();
                    msg.obj = new ApiResponse(json.getInt("result_code"), json.getString("result_message"));
                    phoneHandler.sendMessage(msg);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void showPhoneNumber(ApiResponse response) {
        if (response.getCode() == AppUtils.STATUS_OK) {
            phoneView.setText(response.getMessage());
        } else {
            // Any other code shows the server message, and dismissing the dialog starts
            // LoginActivity.
            OneButtonDialog.Builder builder = new OneButtonDialog.Builder(getActivity());
            builder.setMessage(response.getMessage());
            builder.setTitle("温馨提示");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                }
            });
            builder.create().show();
        }
    }

    /*
     * 请求发送短信验证码
     */
    private void requestSendCode() {
        phoneView.getText().toString();

        // A failed request sends code 1 with a network message, so the countdown does not start,
        // the message is shown and the button stays clickable.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject(SecurityApi.sendPhoneVerifyMessage());
                    Log.e(logTag, json.toString());
                    Message msg = new Message();
                    msg.obj = new ApiResponse(json.getInt("result_code"), json.getString("result_message"));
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

    private void startCountdown(ApiResponse response) {
        if (response.getCode() == AppUtils.STATUS_OK) {
            // The countdown is built with a 60000 ms total and a 1000 ms interval; onTick disables
            // the button and shows the seconds left, and onFinish enables it again.
            countDownTimer = new SendCodeCountdown(60000L, 1000L);
            countDownTimer.start();
        } else {
            // The button is not disabled on this path, so the user can request a code again after
            // dismissing the dialog.
            OneButtonDialog.Builder builder = new OneButtonDialog.Builder(getActivity());
            builder.setMessage(response.getMessage());
            builder.setTitle("温馨提示");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    /*
     * 验证填写
     */
    private void checkAndVerify() {
        phoneView.getText().toString();
        String code = codeInput.getText().toString();
        password = keyInput.getText().toString();
        String key = keyInput.getText().toString();

        // The checks run in order, password length first and then code length; the first failure
        // shows its message and returns.
        OneButtonDialog.Builder builder = new OneButtonDialog.Builder(getActivity());
        builder.setTitle("温馨提示");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Only an upper bound applies to the password: an empty value passes and 31 characters
        // fail.
        if (key.length() > 30) {
            builder.setMessage("密码为6-16位的字母、数字、下划线的组合");
            builder.create().show();
            return;
        }

        // The code must be exactly six characters of any kind: "12345" and "1234567" fail, while
        // "abc123" passes this check.
        if (code.length() != 6) {
            builder.setMessage("您输入的短信验证码有误，请重新输入");
            builder.create().show();
            return;
        }

        requestVerifyCode(code, key);
    }

    /*
     * 请求验证短信验证码
     */
    private void requestVerifyCode(final String code, final String key) {
        // On IOException or JSONException only the stack trace is printed and nothing reaches
        // verifyHandler, so no dialog or navigation follows for that attempt.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject(SecurityApi.submitPhoneStep1(code, key));
                    Log.e(logTag, json.toString());
                    Message message = new Message();
                    message.obj = new ApiResponse(json.getInt("result_code"), json.getString("result_message"));
                    verifyHandler.sendMessage(message);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void handleVerifyResult(ApiResponse response) {
        // On success the stored password travels to the next step as the "password" extra.
        if (response.getCode() == AppUtils.STATUS_OK) {
            Intent intent = new Intent(getActivity(), MysafecenterPhoneChange2Activity.class);
            Bundle bundle = new Bundle();
            bundle.putString("password", password);
            intent.putExtras(bundle);
            startActivity(intent);
        } else {
            OneButtonDialog.Builder builder = new OneButtonDialog.Builder(getActivity());
            builder.setMessage(response.getMessage());
            builder.setTitle("温馨提示");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Both the code and the password are cleared, so a retry needs both entered
                    // again.
                    codeInput.setText("");
                    keyInput.setText("");
                }
            });
            builder.create().show();
        }
    }

    /**
     * An inner, non-static class, so even when held in the static field it reaches the getActivity
     * and getCodeView of the fragment that created it.
     */
    class SendCodeCountdown extends CountDownTimerBase {

        public SendCodeCountdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // With no activity, the timer cancels itself instead of touching the views.
            if (getActivity() == null) {
                cancel();
            } else {
                getCodeView.setClickable(false);
                // Integer division drops the remainder, so 59500 ms shows as "59秒后重新发送";
                // clickability is set to false again on every tick.
                getCodeView.setText(millisUntilFinished / 1000L + "秒后重新发送");
            }
        }

        @Override
        public void onFinish() {
            // This is the only place that makes the button clickable again after a successful
            // send.
            getCodeView.setText("重新获取");
            getCodeView.setClickable(true);
        }
    }
}
