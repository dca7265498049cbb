/*
 * Redeems a recharge card: it shows the card balance, loads an image captcha, and submits a
 * 16-character card key with a 4-character code. Each network call runs on its own background
 * thread and posts to its own Handler (infoHandler, captchaHandler, submitHandler), which updates
 * the views on the main thread. The key is encrypted with an embedded RSA public key before
 * submitRecharge sends it. After the result dialog is dismissed, the form is cleared and the
 * captcha and balance are reloaded. The fragment is the click listener for both the submit button
 * and the captcha image.
 */
package com.evvolin.framgent;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.activity.MyCapitalActivity;
import com.evvolin.api.CapitalApi;
import com.evvolin.base.BaseFragment;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.RsaUtils;
import com.evvolin.util.StringUtils;
import com.evvolin.view.OneButtonDialog;
import com.evvolin.util.AppUtils;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class MycapitalRechargecardFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Used here only as the log tag.
     */
    private String pageName = "MycapitalRechargecardFragment";

    //控件
    private TextView cardAmountText;      //超级充值卡金额
    private EditText cardKeyInput;        //充值卡识别码输入框
    private EditText verifyCodeInput;     //验证码输入框
    private ImageView verifyCodeImage;    //验证码图片
    private TextView submitButton;        //提交确认按钮

    //超级充值卡信息加载接口回调消息
    private Handler infoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A reply that arrives after the fragment is detached is dropped.
            if (getActivity() == null) {
                return;
            }
            try {
                // The loading indicator is hidden on both the normal and the JSONException path.
                showCardInfo((ApiResponse) msg.obj);
                ((MyCapitalActivity) getActivity()).hideLoading();
            } catch (JSONException e) {
                ((MyCapitalActivity) getActivity()).hideLoading();
                e.printStackTrace();
            }
        }
    };

    //图形验证码加载接口回调消息
    private Handler captchaHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.obj is the decoded Bitmap; if decoding failed it is null and the image is
            // cleared.
            showCaptcha((Bitmap) msg.obj);
        }
    };

    //提交充值接口回调消息
    private Handler submitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (getActivity() == null) {
                return;
            }
            ((MyCapitalActivity) getActivity()).hideLoading();
            // The server message is shown in a dialog whether the code means success or failure.
            showSubmitResult((ApiResponse) msg.obj);
        }
    };

    /**
     * 生命周期
     */
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fra_mycapital_rechargecard_layout, container, false);
        bindViews(view);
        // Runs after bindViews because both loaders and listeners use the bound views.
        loadAndSetListeners();
        return view;
    }

    //绑定控件信息函数
    private void bindViews(View view) {
        // 充值卡余额信息部分
        cardAmountText = view.findViewById(R.id.fra_my_capital_rechargecard_card_amount);
        // 不同栏分割填写部分
        cardKeyInput = view.findViewById(R.id.fra_my_capital_rechargecard_key);
        verifyCodeInput = view.findViewById(R.id.fra_my_capital_rechargecard_verify_code);
        verifyCodeImage = view.findViewById(R.id.fra_my_capital_rechargecard_verify_code_iv);
        submitButton = view.findViewById(R.id.fra_my_capital_rechargecard_tvbtn);
    }

    //设置和加载信息函数
    private void loadAndSetListeners() {
        //加载卡片中的信息
        loadCardInfo();
        //加载图形验证码
        loadCaptcha();
        // 提交充值信息，和改变验证码页面
        submitButton.setOnClickListener(this);
        // Both clicks go to this fragment's onClick, which switches on the view id.
        verifyCodeImage.setOnClickListener(this);
    }

    //获取充值卡相关信息
    private void loadCardInfo() {
        ((MyCapitalActivity) getActivity()).showLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject object = new JSONObject(CapitalApi.getChargeCard());
                    Message msg = new Message();
                    Log.e(pageName, object.toString());
                    // The balance comes back in result_message, not in a data object, which is why
                    // showCardInfo shows getMessage.
                    msg.obj = new ApiResponse(object.getInt("result_code"), object.getString("result_message"));
                    infoHandler.sendMessage(msg);
                } catch (IOException e) {
                    hideLoading();
                    e.printStackTrace();
                } catch (JSONException e) {
                    hideLoading();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void showCardInfo(ApiResponse response) throws JSONException {
        if (response.getCode() == AppUtils.STATUS_OK) {
            // A message of "100.00" is shown as "100.00元".
            cardAmountText.setText(response.getMessage() + "元");
        } else {
            handleResponse(response);
        }
    }

    //加载图形验证码相关信息
    private void loadCaptcha() {
        // Captcha loading shows no loading indicator and runs on its own thread, alongside
        // loadCardInfo.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream object = CapitalApi.getChargeCardVerifyImage();
                    Log.e("", object.toString());
                    Message msg = new Message();
                    msg.obj = BitmapFactory.decodeStream(object);
                    // The stream is closed after decoding; on IOException nothing is sent and the
                    // old image stays.
                    object.close();
                    captchaHandler.sendMessage(msg);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void showCaptcha(Bitmap image) {
        verifyCodeImage.setImageBitmap(image);
    }


    //提交充值信息
    private void submitCardRecharge() {
        String key = cardKeyInput.getText().toString();
        String verifyCode = verifyCodeInput.getText().toString();
        OneButtonDialog.Builder builder;
        // One builder serves both validation messages; only the message text differs.
        builder = new OneButtonDialog.Builder(getActivity());
        builder.setTitle("温馨提示");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Only lengths are checked: the key must be exactly 16 characters and the code exactly 4,
        // so a 15-character key is rejected.
        if (key.length() != 16) {
            builder.setMessage("识别码输入有误，请重新输入");
            builder.create().show();
        } else if (verifyCode.length() != 4) {
            builder.setMessage("验证码输入有误，请重新输入");
            builder.create().show();
        } else {
            // A failure in key parsing or encryption is only printed; no dialog appears and
            // nothing is submitted.
            try {
                //识别码用公钥加密后提交
                String result = RsaUtils.encryptWithPublicKey(key,
                        RsaUtils.parsePublicKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyy72dlNUxJ2cpJafoRdwPD+v7pEHf1L3xk2xWq23xMv/SxNt573cRxe9v+CWQtIfNQvZY1fOsh1u4kvaatUAMpKKA2gOr8cxZkQ98OzK4FSpCM+x9fTfuc0/N78oc2+WAIAO+Qj+33VODoTY6J9MtqrYmA6Ko82jHnbcMVCv0ozeWdFvM81b++RkD8xeRJqM3ZLQak+PpxZhmaRGBPlw85TrPQlze8M+v/eEfLDrIQh62G6WwKBuYoVJB1g4PZKPz9f/A9wwlzc2yjbFlquqwGrUNLfy8+pLEpeC+BesIh7RIzOBdNSwgFo53D08yO9TLQJxvxdMOcL1KwmGMi3HCwIDAQAB"));
                // Only the card key is encrypted; the captcha code is sent as typed.
                submitRecharge(result, verifyCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The parameters are final so the Runnable can capture them.
     */
    private void submitRecharge(final String key, final String verifyCode) {
        ((MyCapitalActivity) getActivity()).showLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject object = new JSONObject(CapitalApi.submitChargeCard(key, verifyCode));
                    Log.e(pageName, object.toString());
                    Message msg = new Message();
                    msg.obj = new ApiResponse(object.getInt("result_code"), object.getString("result_message"));
                    submitHandler.sendMessage(msg);
                } catch (IOException e) {
                    hideLoading();
                    e.printStackTrace();
                } catch (JSONException e) {
                    hideLoading();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Shows the server's message for the submission.
     */
    private void showSubmitResult(ApiResponse response) {
        OneButtonDialog.Builder builder;
        builder = new OneButtonDialog.Builder(getActivity());
        builder.setMessage(response.getMessage());
        builder.setTitle("温馨提示");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Whatever the result, a new captcha is fetched, both inputs are cleared and the
                // balance is reloaded.
                loadCaptcha();
                cardKeyInput.setText("");
                verifyCodeInput.setText("");
                loadCardInfo();
            }
        });

        builder.create().show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fra_my_capital_rechargecard_tvbtn:
                // Taps that StringUtils.isFastClick(2) reports as too quick are ignored, so a
                // burst of taps submits once.
                if (StringUtils.isFastClick(2)){
                    return;
                }
                submitCardRecharge();
                break;
            case R.id.fra_my_capital_rechargecard_verify_code_iv:
                // Tapping the image fetches a new captcha.
                loadCaptcha();
                break;
        }

    }
}
