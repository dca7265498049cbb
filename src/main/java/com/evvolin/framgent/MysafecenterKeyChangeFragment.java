/*
 * Collects the old, new and confirmation passwords, checks them locally, then sends the change
 * request on a worker thread and handles the reply on the handler's thread. A tap on the submit
 * view runs submit, which stops at the first failing check with a one-button dialog. When every
 * check passes, requestChangePassword starts a thread that calls SecurityApi.changePassword, wraps
 * result_code and result_message in an ApiResponse and posts it to resultHandler.
 * handleChangeResult then opens ChangePasswordSuccessActivity on STATUS_OK, or otherwise shows the
 * server message and clears all three inputs.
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
import com.evvolin.activity.ChangePasswordSuccessActivity;
import com.evvolin.api.SecurityApi;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.StringUtils;
import com.evvolin.view.OneButtonDialog;
import com.evvolin.util.AppUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 修改密码编辑页Fragment
 */
public class MysafecenterKeyChangeFragment extends Fragment {

    /**
     * Tag for the Log.e call that prints each server response.
     */
    private String logTag = "MysafecenterKeyChangeFragment";

    private EditText oldPasswordInput;
    private EditText newPasswordInput;
    private EditText confirmPasswordInput;
    private TextView submitView;

    /**
     * Created with no Looper, so it binds to the Looper of the thread that constructs the fragment
     * and handleChangeResult runs there rather than on the worker thread; every message posted to
     * it must carry an ApiResponse in obj.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            handleChangeResult((ApiResponse) msg.obj);
        }
    };

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fra_mysafecenter_key_change_layout, container, false);
        // bindViews must run before setListeners, which dereferences submitView.
        bindViews(view);
        setListeners();
        return view;
    }

    private void bindViews(View view) {
        oldPasswordInput = (EditText)view.findViewById(R.id.fra_mysafecenter_key_change_oldpassword);
        newPasswordInput = (EditText)view.findViewById(R.id.fra_mysafecenter_key_change_newpassword1);
        confirmPasswordInput = (EditText)view.findViewById(R.id.fra_mysafecenter_key_change_newpassword2);
        submitView = (TextView)view.findViewById(R.id.fra_mysafecenter_key_change_tv_btn);
    }

    private void setListeners() {
        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void submit() {
        final String oldPassword = oldPasswordInput.getText().toString();
        final String newPassword = newPasswordInput.getText().toString();
        String confirmPassword = confirmPasswordInput.getText().toString();

        // All four checks share one builder; each failing check sets its own message, shows it and
        // returns, so only the first failure is reported.
        OneButtonDialog.Builder builder = new OneButtonDialog.Builder(getActivity());
        builder.setTitle("温馨提示");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Only an upper bound applies to the old password: an empty value passes, 30 characters
        // pass and 31 are rejected.
        if (oldPassword.length() > 30) {
            builder.setMessage("旧密码最多30位，请重新输入");
            builder.create().show();
            return;
        }

        // The new and confirmation values are each checked with StringUtils.isValidUsername before
        // they are compared, so the mismatch message appears only when both pass that check.
        if (!StringUtils.isValidUsername(newPassword)) {
            builder.setMessage("新密码为6-16位的字母、数字、下划线的组合");
            builder.create().show();
            return;
        }

        if (!StringUtils.isValidUsername(confirmPassword)) {
            builder.setMessage("确认密码为6-16位的字母、数字、下划线的组合");
            builder.create().show();
            return;
        }

        // Compared with equals, so case and spaces count: "abc_123" and "abc_123 " do not match.
        if (!newPassword.equals(confirmPassword)) {
            builder.setMessage("两次输入的登录密码必须一致，请重新输入");
            builder.create().show();
            return;
        }

        requestChangePassword(oldPassword, newPassword);
    }

    private void requestChangePassword(final String oldPassword, final String newPassword) {
        // The network call runs off the calling thread. result_code and result_message must both
        // be present, because getInt or getString throws JSONException otherwise. On IOException
        // or JSONException only the stack trace is printed and nothing is posted, so
        // handleChangeResult is not called for that attempt.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject(SecurityApi.changePassword(oldPassword, newPassword));
                    Log.e(logTag, json.toString());
                    Message message = new Message();
                    message.obj = new ApiResponse(json.getInt("result_code"), json.getString("result_message"));
                    resultHandler.sendMessage(message);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void handleChangeResult(ApiResponse response) {
        // The reply can arrive after the fragment has left its activity; returning here keeps the
        // Intent and the dialog from being built without a context.
        if (getActivity() == null) {
            return;
        }
        if (response.getCode() == AppUtils.STATUS_OK) {
            Intent successIntent = new Intent(getActivity(), ChangePasswordSuccessActivity.class);
            startActivity(successIntent);
        } else {
            OneButtonDialog.Builder builder = new OneButtonDialog.Builder(getActivity());
            builder.setMessage(response.getMessage());
            builder.setTitle("温馨提示");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // The inputs are cleared only when the user dismisses the dialog, so the typed
                    // values stay in place while the message is shown.
                    oldPasswordInput.setText("");
                    newPasswordInput.setText("");
                    confirmPasswordInput.setText("");
                }
            });
            builder.create().show();
        }
    }
}
