/*
 * Runs the step that sets a new password, using the reset token passed in the launching intent. On
 * submit it compares the two password fields locally and shows a dialog on a mismatch without
 * sending anything. When they match, a worker thread posts the password and token, and
 * ResetResultHandler brings the reply back to the main thread. An OK reply opens the success
 * screen and closes this one, and any other code goes to the inherited handleResponse.
 */
package com.evvolin.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.api.UserApi;
import com.evvolin.base.BaseActivity;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.AppUtils;
import com.evvolin.view.OneButtonDialog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPasswordResetActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Each instance has its own, created in onCreate, so reset results reach the instance that
     * submitted them.
     */
    private ResetResultHandler resultHandler;
    /**
     * Tag for the Log call in resetPassword.
     */
    private String logTag = "FindPasswordResetActivity";

    private EditText newPasswordEdit;
    private EditText confirmPasswordEdit;
    private TextView submitButton;
    private TextView servicePhoneView;

    private RelativeLayout titleLayout;
    private TextView titleText;
    private ImageButton backButton;
    private ImageButton homeButton;

    /**
     * Comes from the reset_password_token extra set by FindPasswordPhoneActivity, and is sent
     * unchanged with the new password.
     */
    private String resetToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler exists before any click can start resetPassword, whose thread posts to it.
        resultHandler = new ResetResultHandler(this);
        // The launching intent must carry extras, because getExtras() returns null otherwise and
        // this line throws.
        resetToken = getIntent().getExtras().getString("reset_password_token");
        initViews();
        initListeners();
    }
    
    private void initViews() {
        setContentView(R.layout.act_find_password_reset_layout);
        initTitle();
        newPasswordEdit = (EditText)findViewById(R.id.act_find_password_reset_newpassword);
        confirmPasswordEdit = (EditText)findViewById(R.id.act_find_password_reset_confirmpassword);
        submitButton = (TextView)findViewById(R.id.act_find_password_reset_tvbtn);
        servicePhoneView = (TextView)findViewById(R.id.act_find_password_servicephone);
    }

    private void initListeners() {
        submitButton.setOnClickListener(this);
        servicePhoneView.setOnClickListener(this);
    }

    private void initTitle() {
        titleLayout = (RelativeLayout) findViewById(R.id.act_find_password_reset_title);
        titleText = (TextView) titleLayout.findViewById(R.id.title_tv);
        backButton = (ImageButton) titleLayout.findViewById(R.id.title_back_iB);
        homeButton = (ImageButton) titleLayout.findViewById(R.id.title_home_iB);
        titleText.setText("重设新登录密码");
        backButton.setVisibility(View.VISIBLE);
        homeButton.setVisibility(View.INVISIBLE);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Dispatches the submit button and the service phone view, both registered in
        // initListeners.
        switch (v.getId()) {
            case R.id.act_find_password_reset_tvbtn:
                submitNewPassword();
                break;
            case R.id.act_find_password_servicephone:
                AppUtils.showCallDialog(FindPasswordResetActivity.this, servicePhoneView);
            default:
                break;
        }
    }
    
    private void submitNewPassword() {
        String password = newPasswordEdit.getText().toString();
        String confirmPassword = confirmPasswordEdit.getText().toString();
        // The comparison is exact and case-sensitive. Two empty fields count as equal and are
        // sent.
        if (password.equals(confirmPassword)) {
            resetPassword(password, resetToken);
        } else {
            // On a mismatch only this dialog is shown, and no request is made.
            OneButtonDialog.Builder builder = new OneButtonDialog.Builder(this);
            builder.setMessage("密码不一致，请重新输入");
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

    private void resetPassword(final String password, final String token) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The request carries the new password and the token from the intent.
                    JSONObject jsonObject = new JSONObject(UserApi.resetPassword(password, token));
                    Log.e(logTag, jsonObject.toString());
                    Message message = new Message();
                    // A missing result_code or result_message throws JSONException, which the
                    // catch below handles.
                    message.obj = new ApiResponse(jsonObject.getInt("result_code")
                            , jsonObject.getString("result_message"));
                    resultHandler.sendMessage(message);
                } catch (UnsupportedEncodingException e) {
                    // In these catch blocks the trace is printed and nothing is posted, so the
                    // screen stays as it was.
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    
    private void handleResetResult(ApiResponse resetResponse) {
        // On success the success screen opens, and finishing this one keeps it out of the back
        // stack.
        if (resetResponse.getCode() == AppUtils.STATUS_OK) {
            startActivity(new Intent(FindPasswordResetActivity.this, FindPasswordSuccessActivity.class));
            finish();
        } else {
            handleResponse(resetResponse);
        }
    }

    /**
     * The handler is static and holds a weak reference so a pending reply does not keep this
     * activity alive. A reply that arrives after the activity is collected is dropped.
     */
    static class ResetResultHandler extends Handler {
        WeakReference<FindPasswordResetActivity> resetActivityRef;

        ResetResultHandler(FindPasswordResetActivity activity) {
            resetActivityRef = new WeakReference<FindPasswordResetActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            FindPasswordResetActivity activity = resetActivityRef.get();
            if (activity != null) {
                activity.handleResetResult((ApiResponse) msg.obj);
            }
        }
    }
}
