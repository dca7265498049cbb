/*
 * Form screen for adding a shipping address. submitForm reads five fields and checks them in a
 * fixed order, showing the first problem it finds in a one-button dialog. Only when every check
 * passes does it call AccountApi.addAddress on a worker thread. submitHandler receives either the
 * server's response or, when the call or the parsing throws, a code-1 network-error response.
 * Success closes the screen, and the list screen reloads in its onResume; any other result goes to
 * handleResponse.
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
import com.evvolin.api.AccountApi;
import com.evvolin.base.BaseActivity;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.StringUtils;
import com.evvolin.view.OneButtonDialog;
import com.evvolin.util.AppUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加收货地址Activity
 */
public class MymeansShippingaddressAddActivity extends BaseActivity {

    //收货人
    private EditText nameInput;

    //联系电话
    private EditText phoneInput;

    //收货地址
    private EditText addressInput;

    //备注
    private EditText remarkInput;

    //邮政编码
    private EditText postCodeInput;

    //提交按钮
    private TextView submitButton;

    //标题栏
    private RelativeLayout titleLayout;

    //标题栏-标题
    private TextView titleText;

    //标题栏-返回按钮
    private ImageButton backButton;

    //标题栏-主页按钮
    private ImageButton homeButton;

    private String tag = MymeansShippingaddressAddActivity.class.getSimpleName();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set in initViews before the title bar and the listeners look up their
        // views.
        initViews();
        initTitleBar();
        initListeners();
    }


    /**
     * 初始化布局
     */
    private void initViews() {
        // Reuses the change-address layout, which is why every view id carries the "change"
        // prefix.
        setContentView(R.layout.act_mymeans_shippingaddress_change_layout);
        checkNetwork();
        nameInput = (EditText) findViewById(R.id.act_mymeans_shippingaddress_change_name);
        phoneInput = (EditText) findViewById(R.id.act_mymeans_shippingaddress_change_phone);
        addressInput = (EditText) findViewById(R.id.act_mymeans_shippingaddress_change_address);
        remarkInput = (EditText) findViewById(R.id.act_mymeans_shippingaddress_change_remark);
        submitButton = (TextView) findViewById(R.id.act_mymeans_shippingaddress_change_tvbtn);
        postCodeInput = (EditText) findViewById(R.id.act_mymeans_shippingaddress_change_contact_post_code);
    }

    /**
     * 注册监听器
     */
    private void initListeners() {
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitForm();
            }
        });
    }

    /**
     * 表单提交
     */
    private void submitForm() {
        // The values are read once per tap and made final so that the worker thread in addAddress
        // can capture them.
        final String name = nameInput.getText().toString();
        final String phone = phoneInput.getText().toString();
        final String address = addressInput.getText().toString();
        final String remark = remarkInput.getText().toString();
        final String postCode = postCodeInput.getText().toString();

        // One dialog builder serves every check; only its message changes, depending on the first
        // rule that fails.
        final OneButtonDialog.Builder builder = new OneButtonDialog.Builder(MymeansShippingaddressAddActivity.this);
        builder.setTitle("温馨提示");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // The three required fields are checked for emptiness before any length or format rule.
        // For example, an empty name together with a bad phone number shows only the name prompt.
        if (StringUtils.isEmpty(name)) {
            builder.setMessage("请输入收货人");
            builder.create().show();
        } else if (StringUtils.isEmpty(phone)) {
            builder.setMessage("请输入联系电话");
            builder.create().show();
        } else if (StringUtils.isEmpty(address)) {
            builder.setMessage("请输入收货地址");
            builder.create().show();
        } else if (name.length() > 10) {
            builder.setMessage("收货人不能多于10字");
            builder.create().show();
        } else if (!StringUtils.isValidPhone(phone)) {
            builder.setMessage("联系电话输入有误，请重新输入");
            builder.create().show();
        } else if (address.length() > 100) {
            builder.setMessage("收货地址不能多于100字");
            builder.create().show();
        } else if (remark.length() > 500) {
            builder.setMessage("备注不能多于500字");
            builder.create().show();
        } else if (postCode.length() != 6 && postCode.length() != 0) {
            builder.setMessage("邮政编码输入有误，请重新输入");
            builder.create().show();
        } else {
            // Reached only when every check has passed; the dialog is not shown on this path.
            addAddress(name, phone, address, remark, postCode);
        }
    }

    /**
     * 添加收货地址
     */
    private void addAddress(final String name, final String phone, final String address, final String remark, final String postCode) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // On an IOException or JSONException the network message is sent, so the form
                    // stays open with that dialog.
                    JSONObject json = new JSONObject(AccountApi.addAddress(name, phone, address, remark, postCode));
                    Log.e(tag, json.toString());
                    Message msg = new Message();
                    msg.obj = new ApiResponse(json.getInt("result_code"), json.getString("result_message"));
                    submitHandler.sendMessage(msg);
                } catch (IOException e) {
                    e.printStackTrace();
                    // obtainMessage sets what to 0 and obj to the response; the handler reads only
                    // obj, so this error looks like any other non-OK server reply.
                    submitHandler.sendMessage(submitHandler.obtainMessage(0, new ApiResponse(1, "网络异常，请稍后重试")));
                } catch (JSONException e) {
                    e.printStackTrace();
                    submitHandler.sendMessage(submitHandler.obtainMessage(0, new ApiResponse(1, "网络异常，请稍后重试")));
                }
            }
        }).start();
    }

    /**
     * Created on the main thread during construction, so handleSubmitResult may touch the UI.
     */
    private Handler submitHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            handleSubmitResult((ApiResponse) msg.obj);
        }
    };

    /**
     * 处理提交结果
     */
    private void handleSubmitResult(ApiResponse result) {
        if (result.getCode() == AppUtils.STATUS_OK) {
            // Closing returns to the address list, whose onResume fetches the list again and shows
            // the new entry.
            finish();
        } else {
            // A non-zero result code goes to handleResponse with the server's message, and the form
            // stays open.
            handleResponse(result);
        }
    }

    /**
     * 初始化标题栏
     */
    private void initTitleBar() {
        titleLayout = (RelativeLayout) findViewById(R.id.act_mymeans_shippingaddress_change_title);
        titleText = (TextView) titleLayout.findViewById(R.id.title_tv);
        backButton = (ImageButton) titleLayout.findViewById(R.id.title_back_iB);
        homeButton = (ImageButton) titleLayout.findViewById(R.id.title_home_iB);
        titleText.setText("添加收货地址");
        backButton.setVisibility(View.VISIBLE);
        homeButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // The home button replaces its background and behaves exactly as on the list screen,
        // returning to IndexActivity with "index" 4.
        homeButton.setBackgroundResource(R.mipmap.login);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MymeansShippingaddressAddActivity.this, IndexActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("index", 4);
                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng analytics session tracking; this call pairs with MobclickAgent.onPause in onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
