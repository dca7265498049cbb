/*
 * Lets the user edit email, address, post code, emergency contact and emergency phone, prefilled
 * from public fields of the hosting MyMeansActivity. submitForm validates the inputs, and
 * submitInfo sends them to AccountApi.updateProfile on a worker thread. The worker posts an
 * ApiResponse to the handler, whose handleResult either notifies the activity through
 * OnSaveSuccessListener or shows a one-button dialog with the server message. The agreement link
 * first checks storage permission and downloads a contract PDF; a later tap opens it once the
 * download thread has set pdfReady. The host activity is cast to both MyMeansActivity and
 * OnSaveSuccessListener without checks, so it must be both.
 */
package com.evvolin.framgent;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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
import android.widget.Toast;

import com.evvolin.R;
import com.evvolin.activity.MyMeansActivity;
import com.evvolin.activity.XwWebActivity;
import com.evvolin.api.AccountApi;
import com.evvolin.base.BaseFragment;
import com.evvolin.model.ApiResponse;
import com.evvolin.permission.PermissionUtil;
import com.evvolin.util.AppUtils;
import com.evvolin.util.StringUtils;
import com.evvolin.view.OneButtonDialog;
import com.evvolin.view.TwoButtonDialog;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class MymeansPersonalinformationChangeFragment extends BaseFragment implements View.OnClickListener {

    private TextView submitButton;
    private TextView realNameView, phoneView;
    private EditText addressInput, emailInput, postCodeInput, emergencyContactInput, emergencyPhoneInput;
    private TextView agreementView;
    private String logTag = "MymeansPersonalinformationChangeFragment";
    /**
     * Receives the ApiResponse that submitInfo's worker thread posts. The no-argument Handler
     * binds to the Looper of the thread that builds the fragment, so handleResult can touch
     * dialogs there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                // The cast relies on every message carrying an ApiResponse; each path in
                // submitInfo sets obj before sending.
                handleResult((ApiResponse) msg.obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    // Local path of the downloaded contract PDF; pdfReady is set once the file is non-empty.
    private volatile String pdfPath = null;
    /**
     * Both fields are volatile because the download thread writes them and onClick reads them on
     * the UI thread.
     */
    private volatile Boolean pdfReady = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.fra_mymeans_personalinformation_change_layout, container, false);
        // initViews must run first, because setListenersAndFillForm dereferences the view fields
        // it assigns.
        initViews(fragmentView);
        setListenersAndFillForm();
        return fragmentView;
    }

    private void initViews(View fragmentView) {
        submitButton = (TextView) fragmentView.findViewById(R.id.fra_mymeans_personalinformation_change_tv_btn);
        realNameView = (TextView) fragmentView.findViewById(R.id.fra_mymeans_personalinformation_change_real_name);
        phoneView = (TextView) fragmentView.findViewById(R.id.fra_mymeans_personalinformation_change_phone);
        emailInput = (EditText) fragmentView.findViewById(R.id.fra_mymeans_personalinformation_change_email);
        addressInput = (EditText) fragmentView.findViewById(R.id.fra_mymeans_personalinformation_change_address);
        postCodeInput = (EditText) fragmentView.findViewById(R.id.fra_mymeans_personalinformation_change_post_code);
        emergencyContactInput = (EditText) fragmentView.findViewById(R.id.fra_mymeans_personalinformation_change_emergency_contact);
        emergencyPhoneInput = (EditText) fragmentView.findViewById(R.id.fra_mymeans_personalinformation_change_emergency_phone);
        agreementView = (TextView) fragmentView.findViewById(R.id.fra_mymeans_personalinformation_change_agreement);

        // The activity's idAuthenticated flag picks the style: authenticated names are greyed, and
        // unauthenticated ones turn orange and become a link to the verification flow.
        if (((MyMeansActivity) getActivity()).idAuthenticated) {
            setIdentityStyle(true);
        } else {
            setIdentityStyle(false);
        }
    }

    private void setListenersAndFillForm() {
        submitButton.setOnClickListener(this);
        agreementView.setOnClickListener(this);
        // Values come only from the activity's fields as they stand when the view is created; this
        // fragment never reloads them from the server.
        realNameView.setText(((MyMeansActivity) getActivity()).realName);
        phoneView.setText(((MyMeansActivity) getActivity()).phone);
        emailInput.setText(((MyMeansActivity) getActivity()).email);
        addressInput.setText(((MyMeansActivity) getActivity()).address);
        postCodeInput.setText(((MyMeansActivity) getActivity()).postCode);
        emergencyContactInput.setText(((MyMeansActivity) getActivity()).emergencyContact);
        emergencyPhoneInput.setText(((MyMeansActivity) getActivity()).emergencyPhone);
    }

    /**
     * The request runs off the main thread. On IOException or JSONException a failure response is
     * sent to the handler, so the user sees a message.
     */
    private void submitInfo(final String email, final String address, final String postCode, final String emergencyContact, final String emergencyPhone) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The response must contain result_code and result_message. A missing key
                    // throws JSONException, which falls into the same failure branch as a network
                    // error.
                    JSONObject jsonObject = new JSONObject(AccountApi.updateProfile(email, address,
                            postCode, emergencyContact, emergencyPhone));
                    Log.e(logTag, jsonObject.toString());
                    Message message = new Message();
                    // The server's code is passed through unchanged; handleResult compares it with
                    // AppUtils.STATUS_OK.
                    message.obj = new ApiResponse(jsonObject.getInt("result_code"), jsonObject.getString("result_message"));
                    handler.sendMessage(message);
                } catch (IOException e) {
                    e.printStackTrace();
                    Message message = new Message();
                    // Local failures use code -1 with a fixed retry message, so the user still
                    // sees a dialog when no server reply was parsed.
                    message.obj = new ApiResponse(-1, "保存失败，请稍后重试");
                    handler.sendMessage(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Message message = new Message();
                    message.obj = new ApiResponse(-1, "保存失败，请稍后重试");
                    handler.sendMessage(message);
                }
            }
        }).start();
    }

    /**
     * Success is reported only to the host activity, with no local UI change. Any other code shows
     * the response message in a one-button dialog that just dismisses itself.
     */
    private void handleResult(ApiResponse apiResponse) throws JSONException {
        if (apiResponse.getCode() == AppUtils.STATUS_OK) {
            ((OnSaveSuccessListener) getActivity()).onSaveSuccess();
        } else {
            OneButtonDialog.Builder builder = new OneButtonDialog.Builder(getActivity());
            builder.setMessage(apiResponse.getMessage());
            builder.setTitle("温馨提示");
            builder.setPositiveButton("确定",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        }
    }

    /**
     * When valid, only the colour changes and no click listener is attached. When invalid, tapping
     * the name opens XwWebActivity with extra input=0.
     */
    private void setIdentityStyle(Boolean valid) {
        if (valid) {
            realNameView.setTextColor(AppUtils.COLOR_SHADOW);
        } else {
            realNameView.setTextColor(AppUtils.COLOR_ORANGE);
            realNameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(getActivity(), XwWebActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("input", 0);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    // Finishing the host removes this screen from the back stack, so backing out
                    // of XwWebActivity does not return to this form.
                    getActivity().finish();
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fra_mymeans_personalinformation_change_tv_btn:
                submitForm();
                break;
            case R.id.fra_mymeans_personalinformation_change_agreement:
                // pdfReady stays false until a download produces a non-empty file, so each tap
                // before then starts a new permission check and download.
                if (pdfReady) {
                    Intent intent = StringUtils.buildPdfIntent(pdfPath);
                    try {
                        startActivity(intent);
                    } catch (android.content.ActivityNotFoundException e) {
                        final TwoButtonDialog.Builder builder = new TwoButtonDialog.Builder(getActivity());
                        builder.setMessage("请下载Adobe Reader查看");
                        builder.setTitle("温馨提示");
                        builder.setPositiveButton("下载",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        Intent intent = new Intent("android.intent.action.VIEW");
                                        intent.setData(Uri.parse("market://details?id=com.adobe.reader"));
                                        startActivity(intent);
                                    }
                                });
                        builder.setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        builder.create().show();
                    }
                } else {
                    // If permission is denied the callback does nothing, so the tap has no visible
                    // effect.
                    checkAndRequestPermissions(PermissionUtil.storagePermissions, false, new PermissionCallback() {
                                @Override
                                public void onPermissionsGranted() {
                                    Toast.makeText(getActivity(), "合同下载中，请稍后点击查看", Toast.LENGTH_SHORT).show();
                                    downloadContract();
                                }

                                @Override
                                public void onPermissionsDenied() {

                                }
                            }
                    );
                }
                break;
        }
    }

    /**
     * The checks run in a fixed order and stop at the first failure, showing one dialog. For
     * example, with an empty email and an overlong address, only the email message appears. The
     * limits are: email at most 30 characters, address at most 100, post code exactly 6 (so
     * "12345" fails), emergency contact at most 10, and the phone must pass
     * StringUtils.isValidPhone.
     */
    private void submitForm() {
        String email = emailInput.getText().toString();
        String address = addressInput.getText().toString();
        String postCode = postCodeInput.getText().toString();
        String emergencyContact = emergencyContactInput.getText().toString();
        String emergencyPhone = emergencyPhoneInput.getText().toString();
        // A single builder with a dismiss-only button serves every branch; only the message
        // differs.
        final OneButtonDialog.Builder builder = new OneButtonDialog.Builder(getActivity());
        builder.setTitle("温馨提示");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        if (StringUtils.isEmpty(email)) {
            builder.setMessage("请输入邮箱");
            builder.create().show();
        } else if (email.length() > 30) {
            builder.setMessage("邮箱输入有误，请重新输入");
            builder.create().show();
        } else if (StringUtils.isEmpty(address)) {
            builder.setMessage("请输入联系地址");
            builder.create().show();
        } else if (address.length() > 100) {
            builder.setMessage("联系地址不能多于100字");
            builder.create().show();
        } else if (StringUtils.isEmpty(postCode)) {
            builder.setMessage("请输入邮政编码");
            builder.create().show();
        } else if (postCode.length() != 6) {
            builder.setMessage("邮政编码输入有误，请重新输入");
            builder.create().show();
        } else if (StringUtils.isEmpty(emergencyContact)) {
            builder.setMessage("请输入紧急联系人");
            builder.create().show();
        } else if (emergencyContact.length() > 10) {
            builder.setMessage("紧急联系人不能多于10字");
            builder.create().show();
        } else if (StringUtils.isEmpty(emergencyPhone)) {
            builder.setMessage("请输入紧急联系人手机");
            builder.create().show();
        } else if (!StringUtils.isValidPhone(emergencyPhone)) {
            builder.setMessage("紧急联系人手机输入有误，请重新输入");
            builder.create().show();
        } else {
            // This is reached only when every check passes. Text is sent as typed, without
            // trimming.
            submitInfo(email, address, postCode, emergencyContact, emergencyPhone);
        }
    }

    /**
     * The request URL carries the session token and app version as query parameters.
     * AppUtils.downloadFile saves the response as la.pdf on a background thread. pdfPath is
     * recorded even for an empty file, but only a non-zero length sets pdfReady. Any exception is
     * printed and swallowed, which leaves pdfReady false so the next tap retries.
     */
    private void downloadContract() {
        String contractUrl = AppUtils.BASE_URL + "rest/my/contract/la" + "?token=" + AppUtils.token + "&v=" + AppUtils.versionName;
        // Only the path without the query string is logged, so the token does not appear in the
        // log.
        Log.e(logTag, AppUtils.BASE_URL + "rest/my/contract/la");
        new Thread() {
            @Override
            public void run() {
                try {
                    File file = AppUtils.downloadFile(contractUrl, "la.pdf");
                    Log.e(logTag, file.length() + "=======" + file.getAbsolutePath());
                    pdfPath = file.getAbsolutePath();
                    if (file.length() != 0) {
                        pdfReady = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Implemented by the host activity and called from handleResult after the server returns
     * STATUS_OK.
     */
    public interface OnSaveSuccessListener {
        void onSaveSuccess();
    }
}
