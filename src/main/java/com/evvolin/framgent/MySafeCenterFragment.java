/*
 * Builds the account security menu. A WeChat row is shown only when the host's wxFlag is not 0,
 * and there are rows for changing the login password and the phone number. The password and phone
 * rows open MySafeCenterActivity with an index extra, while the WeChat row sends an unbind request
 * on a worker thread. SafeCenterHandler brings the reply back to the main thread and hands it to
 * handleUnbindResult, which hides the row or passes the response to handleResponse. onCreateView
 * sets the handler and all view fields before any row can be clicked.
 */
package com.evvolin.framgent;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvolin.R;
import com.evvolin.activity.AccountListActivity;
import com.evvolin.activity.MySafeCenterActivity;
import com.evvolin.api.UserApi;
import com.evvolin.base.BaseFragment;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.AppUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the click listener of each clickable row and tells the rows apart by view id
 * in onClick.
 */
public class MySafeCenterFragment extends BaseFragment implements View.OnClickListener {
    private SafeCenterHandler handler;
    private RelativeLayout wxLayout;
    private RelativeLayout changePasswordLayout;
    private RelativeLayout securityQuestionLayout;
    private RelativeLayout changePhoneLayout;
    private TextView wxNameText;
    private TextView changePasswordText;
    private TextView securityQuestionText;
    private TextView changePhoneText;
    private View wxView;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each instance has its own handler, replaced in every onCreateView. The unbind thread
        // posts to whichever handler is current when it finishes.
        handler = new SafeCenterHandler(this);
        View view =  inflater.inflate(R.layout.fra_my_safe_center_layout, container, false);
        bindViews(view);
        setupLabels();
        return view;
    }

    /**
     * Requires the host activity to be an AccountListActivity, and the casts throw
     * ClassCastException otherwise. With wxFlag 0 the WeChat row and its divider are hidden and
     * get no click listener, so unbinding can only be reached when the flag is not 0.
     */
    private void bindViews(View view) {
        // bind layouts
        wxLayout = (RelativeLayout) view.findViewById(R.id.fra_my_safe_center_wxrl);
        wxNameText = (TextView) view.findViewById(R.id.fra_my_safe_center_wxname);
        wxView = view.findViewById(R.id.fra_my_safe_center_wxview);
        changePasswordLayout = (RelativeLayout) view.findViewById(R.id.fra_my_safe_center_changepassword_rl);
        securityQuestionLayout = (RelativeLayout) view.findViewById(R.id.fra_my_safe_center_setpasswordquestions_rl);
        changePhoneLayout = (RelativeLayout) view.findViewById(R.id.fra_my_safe_center_changeusername_rl);

        // bind text views
        changePasswordText = (TextView) changePasswordLayout.findViewById(R.id.item_account_list_tv);
        // All three rows contain a label with the same id, so each lookup is made inside its own
        // row to get that row's label.
        securityQuestionText = (TextView) securityQuestionLayout.findViewById(R.id.item_account_list_tv);
        changePhoneText = (TextView) changePhoneLayout.findViewById(R.id.item_account_list_tv);

        // Determine if wx button should be displayed
        if ( ((AccountListActivity) getActivity()).wxFlag == 0 ) {
            wxLayout.setVisibility(View.GONE);
            wxView.setVisibility(View.GONE);
        } else {
            wxLayout.setVisibility(View.VISIBLE);
            wxNameText.setText("微信登录账号：" + ((AccountListActivity)getActivity()).wxName);
            wxView.setVisibility(View.VISIBLE);
            wxLayout.setOnClickListener(this);
        }
    }

    private void setupLabels() {
        changePasswordText.setText("修改登录密码");
        securityQuestionText.setText("修改密码保护问题");
        changePhoneText.setText("修改手机号码");
        changePasswordLayout.setOnClickListener(this);
        // The security question row gets its label text but is hidden and has no listener, so
        // onClick never receives its id.
        securityQuestionLayout.setVisibility(View.GONE);
        changePhoneLayout.setOnClickListener(this);
    }

    /**
     * The password row sends index 0 and the phone row sends index 2 to MySafeCenterActivity. The
     * WeChat row starts no activity and calls unbindWechat instead.
     */
    @Override
    public void onClick(View view) {
        Intent intent = new Intent(getActivity(), MySafeCenterActivity.class);
        Bundle bundle = new Bundle();
        switch (view.getId()) {
            case R.id.fra_my_safe_center_wxrl:
                unbindWechat();
                break;
            case R.id.fra_my_safe_center_changepassword_rl:
                bundle.putInt("index", 0);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.fra_my_safe_center_changeusername_rl:
                bundle.putInt("index", 2);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Each tap starts a new request thread. On IOException or JSONException nothing is sent to the
     * handler, so no toast appears and the row stays visible.
     */
    private void unbindWechat() {
        // Initialize a new thread for accessing the server
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Generate a new jsonObject for storing data from the server
                    JSONObject jsonObject = new JSONObject(UserApi.unbindWechat());
                    // Creating a new message to be sent to the handler
                    Message message = new Message();
                    // Creating api response to handle the data from the jsonObject
                    ApiResponse apiResponse = new ApiResponse(
                            jsonObject.getInt("result_code"),
                            jsonObject.getString("result_message")
                    );
                    // Set data to the message
                    message.obj = apiResponse;
                    // Send message to the handler
                    handler.sendMessage(message);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * On a code equal to AppUtils.STATUS_OK, the row and divider are hidden right away without
     * reloading. Any other code goes to handleResponse.
     */
    private void handleUnbindResult(ApiResponse response) {
        if ( response.getCode() == AppUtils.STATUS_OK ) {
            Toast.makeText(getActivity(), "微信解绑成功", Toast.LENGTH_SHORT).show();
            wxLayout.setVisibility(View.GONE);
            wxView.setVisibility(View.GONE);
        } else {
            handleResponse(response);
        }
    }

    /**
     * Holds the fragment through a WeakReference, so a reply for a collected fragment is dropped.
     * It also drops a reply once the fragment has no activity, because handleUnbindResult passes
     * getActivity() as the Toast's context.
     */
    static class SafeCenterHandler extends Handler {
        WeakReference<MySafeCenterFragment> fragmentRef;

        SafeCenterHandler(MySafeCenterFragment fragment) {
            fragmentRef = new WeakReference<MySafeCenterFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MySafeCenterFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }
            fragment.handleUnbindResult((ApiResponse)msg.obj);
        }
    }
}
