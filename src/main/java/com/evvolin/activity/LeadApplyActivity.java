/*
 * Collects a lead-investor application. Real name and phone come from the launching Intent's
 * extras, the project, amount, email and description come from EditTexts, and attachments come
 * from MultiUploadActivity. Picked files are zipped by AppUtils.createApplyZip and Base64-encoded
 * on a worker thread, and the fileReady flag blocks submission until that finishes. Submission
 * calls InfoApi.applyLeader on another worker thread. ActivityHandler then runs handleResult on
 * the main thread, where success opens LeadApplySuccessActivity and finishes this screen.
 * ButterKnife binds the views and click methods, so ButterKnife.bind must come after
 * setContentView.
 */
package com.evvolin.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.evvolin.R;
import com.evvolin.activity.success.LeadApplySuccessActivity;
import com.evvolin.api.InfoApi;
import com.evvolin.base.BaseActivity;
import com.evvolin.model.ApiResponse;
import com.evvolin.permission.PermissionUtil;
import com.evvolin.util.AppUtils;
import com.evvolin.view.OneButtonDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LeadApplyActivity extends BaseActivity {
    /**
     * The handler holds the activity only through a WeakReference. Each instance creates its own in
     * onCreate.
     */
    private ActivityHandler handler;
    @BindView(R.id.title_tv)
    TextView titleTv;
    @BindView(R.id.title_back_iB)
    ImageButton titleBackIB;
    @BindView(R.id.title_home_iB)
    ImageButton titleHomeIB;
    @BindView(R.id.act_lead_apply_phone)
    TextView actLeadApplyPhone;
    @BindView(R.id.act_lead_apply_real_name)
    TextView actLeadApplyRealName;
    @BindView(R.id.act_lead_apply_project)
    EditText actLeadApplyProject;
    @BindView(R.id.act_lead_apply_amount)
    EditText actLeadApplyAmount;
    @BindView(R.id.act_lead_apply_email)
    EditText actLeadApplyEmail;
    @BindView(R.id.act_lead_apply_desc)
    EditText actLeadApplyDesc;
    @BindView(R.id.act_lead_apply_file)
    TextView actLeadApplyFile;
    @BindView(R.id.act_lead_apply_tvbtn)
    TextView actLeadApplyTvbtn;
    @BindView(R.id.act_lead_apply_sv)
    ScrollView actLeadApplySv;
    @BindView(R.id.act_lead_apply_status_tv)
    TextView actLeadApplyStatusTv;
    private String logTag = "LeadApplyActivity";
    /**
     * Holds the path strings returned by the picker under "path". It is null until the first pick,
     * and then the picker is opened with no extras.
     */
    private ArrayList selectedPaths = null;
    /**
     * encodedFile and fileReady are written by the zip thread and read on the UI thread when
     * submit is tapped. Making them volatile lets the UI thread see the worker's writes.
     */
    private volatile String encodedFile = "";
    /**
     * This starts false and becomes true only after a successful encoding. So tapping submit
     * before any file is picked, or after encoding failed, always shows the please-wait dialog
     * instead of submitting.
     */
    private volatile Boolean fileReady = false;
    /**
     * Sent to the picker as "isFirst". It is true at start, false after each pick, and true again
     * after a submit.
     */
    private Boolean isFirstSelect = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler is created first, because the worker threads started later send their
        // replies to it.
        handler = new ActivityHandler(this);
        setContentView(R.layout.act_lead_apply);
        ButterKnife.bind(this);
        Bundle ofcBundle = getIntent().getExtras();
        // The extras must be present. The form is shown only when "code" equals AppUtils.STATUS_OK;
        // otherwise the server "message" replaces it.
        if (ofcBundle.getInt("code") == AppUtils.STATUS_OK) {
            actLeadApplySv.setVisibility(View.VISIBLE);
            actLeadApplyRealName.setText(ofcBundle.getString("real_name"));
            actLeadApplyPhone.setText(ofcBundle.getString("user_name"));
        } else {
            actLeadApplySv.setVisibility(View.GONE);
            actLeadApplyStatusTv.setText(ofcBundle.getString("message"));
        }
        titleTv.setText("申请成为领投人");
    }


    @OnClick(R.id.act_lead_apply_tvbtn)
    public void onactLeadApplyTvbtnClicked() {
        // Example: the user picks files and taps submit while the zip is still being encoded.
        // fileReady is false, so the dialog appears. Once the worker sets it true, the next tap
        // submits.
        if (fileReady) {
            submitApply();
            isFirstSelect = true;
        } else {
            final OneButtonDialog.Builder builder = new OneButtonDialog.Builder(this);
            builder.setMessage("图片正在压缩，请稍后重试");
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

    private void submitApply() {
        // The field texts are read here on the UI thread and handed to the worker as final
        // strings, so the worker never touches the views.
        submitApplication(actLeadApplyProject.getText().toString(),
                actLeadApplyAmount.getText().toString(),
                actLeadApplyEmail.getText().toString(),
                actLeadApplyDesc.getText().toString(), encodedFile);
    }

    private void submitApplication(final String projectName, final String amount,
                                   final String email, final String desc, final String encoded) {
        showLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String raw = InfoApi.applyLeader(projectName, amount, email, desc, encoded);
                    JSONObject jsonObject = new JSONObject(raw);
                    Log.e(logTag, jsonObject.toString());
                    Message message = new Message();
                    // Only result_code and result_message are read, whatever the code, and
                    // handleResult decides what to do with them.
                    message.obj = new ApiResponse(jsonObject.getInt("result_code"),
                            jsonObject.getString("result_message"));
                    // If the activity has been garbage-collected by the time the reply arrives,
                    // ActivityHandler drops the message.
                    handler.sendMessage(message);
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

    private void handleResult(ApiResponse apiResponse) {
        // Loading is cleared before branching, so both the success and failure paths start with it
        // hidden.
        hideLoading();
        if (apiResponse.getCode() == AppUtils.STATUS_OK) {
            Intent intent = new Intent(LeadApplyActivity.this,
                    LeadApplySuccessActivity.class);
            startActivity(intent);
            // Finishing here means Back from the success screen does not return to the submitted
            // form.
            finish();
        } else {
            handleResponse(apiResponse);
        }
    }

    @OnClick(R.id.title_back_iB)
    public void onTitleBackIBClicked() {
        finish();
    }

    @OnClick(R.id.title_home_iB)
    public void onTitleHomeIBClicked() {
        Intent intent = new Intent(this, IndexActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("index", 0);
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The switch is on resultCode, not requestCode. Only a result of 200 from the picker is
        // handled, and any other result leaves the previous selection and encoding as they were.
        switch (resultCode) {
            case 200:
                // When the result is 200, data is expected to be present and to carry the "path"
                // list.
                selectedPaths = data.getStringArrayListExtra("path");
                actLeadApplyFile.setText("已选取" + selectedPaths.size() + "个文件");
                Log.e(logTag, "" + selectedPaths.size());
                // Cleared until the new selection is encoded, so a submit never sends the previous
                // encodedFile.
                fileReady = false;
                isFirstSelect = false;
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // All selected paths are packed into one zip file, and that file is what
                        // gets encoded and uploaded.
                        File mFile = AppUtils.createApplyZip(selectedPaths);
                        FileInputStream inputStream;
                        try {
                            inputStream = new FileInputStream(mFile);
                            byte[] buffer = new byte[(int) mFile.length()];
                            inputStream.read(buffer);
                            inputStream.close();
                            // The whole zip is read into memory and encoded with NO_WRAP into a
                            // single line with no newlines. For example, a 3000-byte zip becomes
                            // 4000 Base64 characters.
                            encodedFile = Base64.encodeToString(buffer, Base64.NO_WRAP);
                            Log.e("JoinOFCFragment", encodedFile.length() + "");
                            // fileReady is set only after encodedFile is assigned, so once the UI
                            // thread sees true it also sees the new string. If the read fails, the
                            // flag stays false.
                            fileReady = true;
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();

                break;
        }
    }

    @OnClick(R.id.act_lead_apply_file)
    public void onactLeadApplyFileClicked() {
        // Storage permission is required before the picker opens. onDenied is empty, so a denial
        // simply leaves the screen unchanged.
        requestPermissions(PermissionUtil.storagePermissions, false, new PermissionCallback() {
            @Override
            public void onGranted() {
                Intent intent = new Intent(LeadApplyActivity.this,
                        MultiUploadActivity.class);
                if (selectedPaths != null) {
                    Bundle selectedPathBundle = new Bundle();
                    selectedPathBundle.putStringArrayList("path",
                            selectedPaths);
                    selectedPathBundle.putBoolean("isFirst", isFirstSelect);
                    intent.putExtras(selectedPathBundle);
                }
                // The picker is started for a result, and its reply comes back through
                // onActivityResult.
                startActivityForResult(intent, 200);
            }

            @Override
            public void onDenied() {

            }
        });

    }

    /**
     * Being a static nested class, the handler holds no implicit reference to the activity. The
     * WeakReference is its only link.
     */
    static class ActivityHandler extends Handler {
        WeakReference<LeadApplyActivity> activityRef;

        ActivityHandler(LeadApplyActivity activity) {
            activityRef = new WeakReference<LeadApplyActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ApiResponse data = (ApiResponse) msg.obj;
            LeadApplyActivity activity = activityRef.get();
            // A null here means the activity has been garbage-collected, and the response is then
            // ignored.
            if (activity != null) {
                activity.handleResult(data);
            }
        }
    }
}
