/*
 * Fills a profile screen from a JSON profile reply and routes taps on that screen to other
 * screens. onCreate builds the views through bindViews and picks logout or home from the
 * "isAccount" extra. bindListeners then wires the clicks and fires the first loadInfo, and
 * onResume fires loadInfo again, so the profile is requested on creation and on every return to
 * the screen. Each worker thread posts one Message, whose handler calls showInfo or handleLogout
 * on the main thread. The text shown in the views, plus idAuthenticated from the reply's id_auth
 * flag, is what the edit screen receives.
 */
package com.evvolin.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.api.AccountApi;
import com.evvolin.api.UserApi;
import com.evvolin.base.BaseActivity;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.AppUtils;
import com.evvolin.util.RoundedCornersTransformation;
import com.evvolin.util.StringUtils;
import com.evvolin.view.TwoButtonDialog;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the signed-in user's profile. When opened from the account center it also offers logout.
 * Profile and logout requests run on worker threads and report back through the instance's two
 * handlers, which reach the activity through a weak reference.
 */
public class MyInformationActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Each instance creates its own pair in onCreate, so replies reach the instance that asked.
     */
    private InfoHandler infoHandler;
    private LogoutHandler logoutHandler;
    private ImageButton backButton;
    private ImageButton homeButton;
    private ImageView avatarView;
    private TextView realNameView;
    private TextView phoneView;
    private TextView emailView;
    private TextView addressView;
    private TextView postCodeView;
    private TextView emergencyContactView;
    private TextView emergencyPhoneView;
    private TextView agreementView;
    private TextView agreement2View;
    /**
     * Stays false until a profile reply arrives, so tapping edit before that sends isXw as false;
     * it is changed only through setIdAuthState.
     */
    private Boolean idAuthenticated = false;
    private TextView editButton;
    private TextView logoutView;
    /**
     * Read from the "isAccount" extra; 1 shows logout and hides home, and any other value,
     * including 0 when the key is absent, does the reverse.
     */
    private int accountType;
    /**
     * Log tag for the raw JSON of both the profile and the logout replies.
     */
    private String TAG = "MyInformationActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Handler's no-argument constructor binds to the current thread's looper, so creating both
        // handlers here on the main thread makes their handleMessage run where views may be
        // touched.
        infoHandler = new InfoHandler(this);
        logoutHandler = new LogoutHandler(this);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        //0- 非账户中心进入； 1- 账户中心进入；
        accountType = bundle.getInt("isAccount");
        // bindViews must run first: it calls setContentView and fills the view fields that the
        // visibility switch below and bindListeners dereference.
        bindViews();

        //账户中心 显示退出登录，隐藏home按钮
        if (accountType == 1){
            logoutView.setVisibility(View.VISIBLE);
            homeButton.setVisibility(View.INVISIBLE);
        }else {//非账户中心，隐藏退出登录，显示home按钮
            logoutView.setVisibility(View.INVISIBLE);
            homeButton.setVisibility(View.VISIBLE);
        }
        bindListeners();
    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
        homeButton.setOnClickListener(this);
        logoutView.setOnClickListener(this);
        editButton.setOnClickListener(this);
        avatarView.setOnClickListener(this);
        agreementView.setOnClickListener(this);
        agreement2View.setOnClickListener(this);
        // Starts the first profile request only after every listener is set; onResume issues
        // another one right after.
        loadInfo();
    }

    private void loadInfo() {
        // The network call and JSON parsing run off the main thread; only the handler touches
        // views.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String res = AccountApi.getProfile();
                    JSONObject resJson = new JSONObject(res);
                    Log.e(TAG, resJson.toString());
                    Message m = new Message();
                    // On success the message carries the result_object JSON for showInfo to read;
                    // otherwise it carries result_message, which showInfo passes to
                    // handleResponse. A missing key throws JSONException here and nothing is sent.
                    if (resJson.getInt("result_code") == AppUtils.STATUS_OK) {
                        m.obj = new ApiResponse(resJson.getInt("result_code"), resJson.getJSONObject("result_object"));
                    } else {
                        m.obj = new ApiResponse(resJson.getInt("result_code"), resJson.getString("result_message"));
                    }
                    infoHandler.sendMessage(m);
                } catch (IOException e) {
                    // On an I/O or parse failure no message is posted, so the views keep whatever
                    // the last successful reply put there.
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Static and holding only a weak reference, so a pending profile reply does not keep a
     * finished activity alive; once the activity has been collected, the reply is dropped.
     */
    static class InfoHandler extends Handler {
        WeakReference<MyInformationActivity> activityRef;

        InfoHandler(MyInformationActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MyInformationActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            try {
                // A JSONException from showInfo is only printed, and the fields set before the
                // missing key stay filled.
                activity.showInfo((ApiResponse) msg.obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Optional fields overwrite their views, and blanks clear them. getString throws
     * JSONException when a key is absent, which stops filling the
     * remaining fields.
     */
    private void showInfo(ApiResponse response) throws JSONException {
        if (response.getCode() == AppUtils.STATUS_OK) {
            // A space is appended, so a real_name of "Li" shows as "Li " and the edit screen
            // receives "Li " as well.
            realNameView.setText(response.getData().getString("real_name") + " ");
            phoneView.setText(response.getData().getString("phone"));

            // The else branches clear text left by an earlier reply, since onResume refreshes this
            // same screen.
            if (!StringUtils.isEmpty(response.getData().getString("email"))) {
                emailView.setText(response.getData().getString("email"));
            } else {
                emailView.setText("");
            }
            if (!StringUtils.isEmpty(response.getData().getString("address"))) {
                addressView.setText(response.getData().getString("address"));
            } else {
                addressView.setText("");
            }
            if (!StringUtils.isEmpty(response.getData().getString("post_code"))) {
                postCodeView.setText(response.getData().getString("post_code"));
            } else {
                postCodeView.setText("");
            }
            if (!StringUtils.isEmpty(response.getData().getString("emergency_contact"))) {
                emergencyContactView.setText(response.getData().getString("emergency_contact"));
            } else {
                emergencyContactView.setText("");
            }
            if (!StringUtils.isEmpty(response.getData().getString("emergency_phone"))) {
                emergencyPhoneView.setText(response.getData().getString("emergency_phone"));
            } else {
                emergencyPhoneView.setText("");
            }
            String picUrl = response.getData().getString("pic_url");
            if (!StringUtils.isEmpty(picUrl)) {
                // Picasso loads asynchronously, fitting the image to the view and rounding it with
                // the view's current width; if the load fails, the error image is shown instead.
                Picasso.with(MyInformationActivity.this).load(picUrl).error(R.mipmap.fra_account_icon_person_nowide).transform(new RoundedCornersTransformation(avatarView.getWidth(), 0)).fit().into(avatarView);
            } else {
                // An empty pic_url shows the default head image.
                avatarView.setImageResource(R.mipmap.personalinformation_icon_head);
            }
            // Only id_auth 0 counts as not authenticated; any other integer marks the user as
            // authenticated.
            if (response.getData().getInt("id_auth") == 0) {
                setIdAuthState(false);
            } else {
                setIdAuthState(true);
            }
        } else {
            handleResponse(response);
        }
    }

    /**
     * Records the flag that is later passed to the edit screen and styles the name: shadow colour
     * when authenticated, orange when not.
     */
    private void setIdAuthState(Boolean isXw) {
        idAuthenticated = isXw;
        if (isXw) {
            realNameView.setTextColor(AppUtils.COLOR_SHADOW);
        } else {
            realNameView.setTextColor(AppUtils.COLOR_ORANGE);
            // Only the unauthenticated branch makes the name tappable; a tap opens XwWebActivity
            // with input 0 and finishes this screen.
            realNameView.setOnClickListener( new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(MyInformationActivity.this, XwWebActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("input", 0);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    finish();
                }
            });
        }
    }

    private void bindViews() {
        setContentView(R.layout.act_information_layout);
        logoutView = (TextView) findViewById(R.id.act_information_logout);
        backButton = (ImageButton) findViewById(R.id.act_information_title_back);
        homeButton = (ImageButton) findViewById(R.id.act_information_title_home);
        editButton = (TextView) findViewById(R.id.fra_mymeans_personalinformation_tv_btn);
        avatarView = (ImageView) findViewById(R.id.fra_mymeans_personalinformation_pic_url);
        realNameView = (TextView) findViewById(R.id.fra_mymeans_personalinformation_real_name);
        phoneView = (TextView) findViewById(R.id.fra_mymeans_personalinformation_phone);
        emailView = (TextView) findViewById(R.id.fra_mymeans_personalinformation_email);
        addressView = (TextView) findViewById(R.id.fra_mymeans_personalinformation_address);
        postCodeView = (TextView) findViewById(R.id.fra_mymeans_personalinformation_post_code);
        emergencyContactView = (TextView) findViewById(R.id.fra_mymeans_personalinformation_emergency_contact);
        emergencyPhoneView = (TextView) findViewById(R.id.fra_mymeans_personalinformation_emergency_phone);
        agreementView = (TextView) findViewById(R.id.fra_mymeans_personalinformation_agreement);
        agreement2View = (TextView) findViewById(R.id.fra_mymeans_personalinformation_agreement2);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        Bundle bundle;
        // Clicks from all seven views wired in bindListeners arrive here and are told apart by
        // view id.
        switch (v.getId()) {
            case R.id.act_information_title_back:
                MyInformationActivity.this.finish();
                break;
            case R.id.act_information_title_home:
                intent = new Intent(this, IndexActivity.class);
                bundle = new Bundle();
                bundle.putInt("index", 4);
                intent.putExtras(bundle);
                // If an IndexActivity is already in the task, CLEAR_TOP closes the activities
                // above it, this one included; index 4 is passed as the extra.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            //跳转到修改个人信息界面
            case R.id.fra_mymeans_personalinformation_tv_btn:
                intent = new Intent(this, MyInfomationChangeActivity.class);
                bundle = new Bundle();
                // The edit screen is seeded from the views' displayed text rather than from the
                // JSON, so it gets the trailing space on the name and empty strings for cleared
                // fields.
                bundle.putString("real_name", realNameView.getText().toString());
                bundle.putString("phone", phoneView.getText().toString());
                bundle.putString("email", emailView.getText().toString());
                bundle.putString("address", addressView.getText().toString());
                bundle.putString("post_code", postCodeView.getText().toString());
                bundle.putString("emergency_contact", emergencyContactView.getText().toString());
                bundle.putString("emergency_phone", emergencyPhoneView.getText().toString());
                bundle.putBoolean("isXw", idAuthenticated);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            //跳转到上传个人头像
            case R.id.fra_mymeans_personalinformation_pic_url:
                startActivity(new Intent(this, UploadDialogActivity.class));
                break;
            //跳转到注册协议
            case R.id.fra_mymeans_personalinformation_agreement:
                startActivity(new Intent(this, RegisterAgreementActivity.class));
                break;
            //跳转到关于页面
            case R.id.fra_mymeans_personalinformation_agreement2:
                intent = new Intent(MyInformationActivity.this, AboutEvvolinActivity.class);
                bundle = new Bundle();
                bundle.putInt("index", 4);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            //显示退出登录弹窗
            case R.id.act_information_logout:
                TwoButtonDialog.Builder builder = new TwoButtonDialog.Builder(this);
                builder.setMessage("确定要安全退出？");
                builder.setTitle("温馨提示");
                builder.setPositiveButton("确定",
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Dismissed before logout, so the dialog is gone while the request
                                // runs.
                                logout();
                            }
                        }
                );
                builder.setNegativeButton("取消",
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                );
                builder.create().show();
                break;

        }
    }

    static class LogoutHandler extends Handler {
        WeakReference<MyInformationActivity> activityRef;

        LogoutHandler(MyInformationActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MyInformationActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            try {
                activity.handleLogout((ApiResponse) msg.obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void logout() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String res = UserApi.logout();

                    JSONObject resJson = new JSONObject(res);

                    Log.e(TAG, resJson.toString());

                    Message m = new Message();
                    // Success and failure both carry result_message here; handleLogout branches on
                    // the code alone.
                    m.obj = new ApiResponse(resJson.getInt("result_code"), resJson.getString("result_message"));

                    logoutHandler.sendMessage(m);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * On code 0 the login flag is cleared before the home tab is opened, so code reading
     * AppUtils.loggedIn afterwards sees a logged-out user. Other codes go to handleResponse.
     */
    private void handleLogout(ApiResponse response) throws JSONException {
        if (response.getCode() == AppUtils.STATUS_OK) {
            AppUtils.loggedIn = false;
            // The token is reset to an empty string together with the flag, before any screen is
            // opened.
            AppUtils.token = "";

            Intent intent = new Intent(this, IndexActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("index", 4);
            intent.putExtras(bundle);
            // CLEAR_TOP again, so after logout the pages above an existing IndexActivity, this
            // profile screen among them, are closed.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            handleResponse(response);
        }
    }



    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the profile on every return, for example after the edit or avatar upload
        // screen closes, so saved changes appear; on first start this follows the request made
        // from bindListeners.
        loadInfo();
    }

}
