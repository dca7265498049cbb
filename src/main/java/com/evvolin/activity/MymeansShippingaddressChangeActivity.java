/*
 * Lets the user edit an existing shipping address. The address id and current contact values
 * arrive as intent extras and prefill the form. On the submit tap, the fields are checked locally
 * and then sent through AccountApi.updateAddress on a background thread. That thread wraps the
 * JSON reply in an ApiResponse and posts it to resultHandler, which runs handleResult on the main
 * thread: a success code closes the screen, and any other code goes to the inherited
 * handleResponse. onCreate must run initView before initTitle and initData, because both use views
 * that initView looks up.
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

public class MymeansShippingaddressChangeActivity extends BaseActivity {

    private RelativeLayout titleBar;
    private TextView titleText;
    private ImageButton backButton;
    private ImageButton homeButton;

    private EditText nameEt;
    private EditText phoneEt;
    private EditText addressEt;
    private EditText remarkEt;
    private EditText postCodeEt;

    private TextView submitText;

    /**
     * Server id of the address being edited, read from the "id" extra and sent unchanged with the
     * update so that the same record is changed; Bundle.getInt gives 0 if the extra is absent.
     */
    private int addressId;

    /**
     * Values from the launching intent, used only to prefill the form; submit reads the EditTexts
     * again, so later edits are never written back into these fields.
     */
    private String contactName;
    private String contactPhone;
    private String contactAddress;
    private String contactDesc;
    private String contactPostCode;

    private String logTag = "MymeansShippingaddressAddActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getExtras() is null when the launching intent carries no extras, so this screen expects
        // to be started with the id and contact extras.
        Bundle bu = getIntent().getExtras();
        addressId = bu.getInt("id");
        contactName = bu.getString("contact_name");
        contactPhone = bu.getString("contact_phone");
        contactAddress = bu.getString("contact_address");
        contactDesc = bu.getString("contact_desc");
        contactPostCode = bu.getString("contact_post_code");
        // Order matters: initView sets the content view and finds the form fields that initTitle
        // and initData then use.
        initView();
        initTitle();
        initData();
    }

    private void initView() {
        setContentView(R.layout.act_mymeans_shippingaddress_change_layout);
        checkNetwork();
        nameEt = (EditText) findViewById(R.id.act_mymeans_shippingaddress_change_name);
        phoneEt = (EditText) findViewById(R.id.act_mymeans_shippingaddress_change_phone);
        addressEt = (EditText) findViewById(R.id.act_mymeans_shippingaddress_change_address);
        remarkEt = (EditText) findViewById(R.id.act_mymeans_shippingaddress_change_remark);
        submitText = (TextView) findViewById(R.id.act_mymeans_shippingaddress_change_tvbtn);
        postCodeEt = (EditText) findViewById(R.id.act_mymeans_shippingaddress_change_contact_post_code);
    }

    /**
     * 页面初始化
     */
    private void initData() {
        nameEt.setText(contactName);
        phoneEt.setText(contactPhone);
        addressEt.setText(contactAddress);
        remarkEt.setText(contactDesc);
        // Only a non-empty post code is written into its field; otherwise the field keeps what the
        // layout gave it.
        if (!StringUtils.isEmpty(contactPostCode)) {
            postCodeEt.setText(contactPostCode);
        }

        submitText.setText("确认修改");
        submitText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    /**
     * 提交地址
     */
    private void submit() {
        // Every field is read as a plain string at tap time; the remark and post code may be empty
        // and still pass.
        String name = nameEt.getText().toString();
        String phone = phoneEt.getText().toString();
        String address = addressEt.getText().toString();
        String desc = remarkEt.getText().toString();
        String postCode = postCodeEt.getText().toString();
        // One dialog builder serves every failed check: only its message changes, and its single
        // button just dismisses the dialog so the user can correct the form.
        OneButtonDialog.Builder builder = new OneButtonDialog.Builder(this);
        builder.setTitle("温馨提示");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Checks run in a fixed order and only the first failure is shown: required fields first,
        // then lengths and formats. For example, an empty name together with a bad phone reports
        // only the missing name.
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
        } else if (desc.length() > 500) {
            builder.setMessage("备注不能多于500字");
            builder.create().show();
        } else if (postCode.length() != 6 && postCode.length() != 0) {
            builder.setMessage("邮政编码输入有误，请重新输入");
            builder.create().show();
        } else {
            requestChangeAddress(name, phone, address, desc, addressId, postCode);
        }
    }

    /**
     * 网络请求
     */
    private void requestChangeAddress(final String name, final String phone, final String address,
                           final String desc, final int addressId, final String postCode) {
        // The request runs off the main thread, and the result is passed to resultHandler so that
        // views are only touched on the UI thread. If the call or JSON parsing throws, the network
        // message is sent and the form stays as it is.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // The reply must hold result_code and result_message; a missing key throws
                    // JSONException, which lands in the catch below.
                    JSONObject jo = new JSONObject(AccountApi.updateAddress(name,
                            phone, address, desc, addressId, postCode));
                    Log.e(logTag, jo.toString());
                    Message msg = new Message();
                    msg.obj = new ApiResponse(jo.getInt("result_code"),
                            jo.getString("result_message"));
                    resultHandler.sendMessage(msg);
                } catch (IOException e) {
                    e.printStackTrace();
                    // An I/O or parse failure becomes an ApiResponse with code 1 and a "network
                    // error, try again later" message, so the main thread receives the same shape
                    // of result as a server reply.
                    resultHandler.sendMessage(resultHandler.obtainMessage(0, new ApiResponse(1, "网络异常，请稍后重试")));
                } catch (JSONException e) {
                    e.printStackTrace();
                    resultHandler.sendMessage(resultHandler.obtainMessage(0, new ApiResponse(1, "网络异常，请稍后重试")));
                }
            }
        }).start();
    }

    /**
     * 提交结果
     */
    private Handler resultHandler = new Handler() {
        // Runs on the main thread, because the handler is created along with the activity, so
        // handleResult may touch views; every message sent to it in this class carries an
        // ApiResponse in obj.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            handleResult((ApiResponse) msg.obj);
        }
    };

    /**
     * 地址保存
     */
    private void handleResult(ApiResponse response) {
        // Success closes the edit screen. Any other code, including the code-1 fallback, goes to
        // the inherited handleResponse, and the form stays filled for another try.
        if (response.getCode() == AppUtils.STATUS_OK) {
            finish();
        } else {
            handleResponse(response);
        }
    }

    /**
     * 标题
     */
    private void initTitle() {

        // The title bar is an included layout, so its parts are looked up inside titleBar; this
        // makes the shared ids such as title_tv resolve to this screen's bar.
        titleBar = (RelativeLayout) findViewById(R.id.act_mymeans_shippingaddress_change_title);
        titleText = (TextView) titleBar.findViewById(R.id.title_tv);
        backButton = (ImageButton) titleBar.findViewById(R.id.title_back_iB);
        homeButton = (ImageButton) titleBar.findViewById(R.id.title_home_iB);

        titleText.setText("修改收货地址");
        backButton.setVisibility(View.VISIBLE);
        homeButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The home button shows the login icon and opens IndexActivity with "index" 4; unlike the
        // back button, it does not call finish itself.
        homeButton.setBackgroundResource(R.mipmap.login);
        homeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MymeansShippingaddressChangeActivity.this, IndexActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("index", 4);
                intent.putExtras(bundle);
                // 关键的一句，将新的activity 置为栈顶
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }

        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause so that MobclickAgent sees each period in which this screen is
        // visible.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
