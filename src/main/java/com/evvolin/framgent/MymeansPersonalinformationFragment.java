/*
 * Shows the user's profile read-only. loadPersonalInfo calls AccountApi.getProfile on a worker
 * thread and posts an ApiResponse to the handler; showPersonalInfo then fills the text views,
 * loads the avatar with Picasso and records the identity state in idAuthorized. Loading starts in
 * onCreateView and runs again in each onResume, so the screen refreshes after returning from other
 * screens. The submit button passes the displayed values and idAuthorized to the host through
 * OnSubmitListener. The avatar opens UploadDialogActivity, and the agreement link runs the same
 * download-then-open PDF flow as the edit screen.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvolin.R;
import com.evvolin.activity.UploadDialogActivity;
import com.evvolin.activity.XwWebActivity;
import com.evvolin.api.AccountApi;
import com.evvolin.base.BaseFragment;
import com.evvolin.model.ApiResponse;
import com.evvolin.permission.PermissionUtil;
import com.evvolin.util.AppUtils;
import com.evvolin.util.RoundedCornersTransformation;
import com.evvolin.util.StringUtils;
import com.evvolin.view.TwoButtonDialog;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class MymeansPersonalinformationFragment extends BaseFragment implements View.OnClickListener {
    private TextView submitButton;
    private ImageView avatarView;
    private TextView realNameView;
    private TextView phoneView;
    private TextView emailView;
    private TextView addressView;
    private TextView postCodeView;
    private TextView emergencyContactView;
    private TextView emergencyPhoneView;
    private TextView agreementView;
    private TextView titleView;

    private String logTag = "MymeansPersonalinformationFragment";
    /**
     * Stays false until a successful load sets it from id_auth. A tap on submit before that
     * reports the user as unauthenticated.
     */
    private Boolean idAuthorized = false;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A response can arrive after the fragment has detached. Without an activity, the
            // views and Picasso context are unusable, so the message is dropped.
            if (getActivity() == null) {
                return;
            }
            try {
                showPersonalInfo((ApiResponse) msg.obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    // Local path of the downloaded contract PDF; pdfReady is set once the file is non-empty.
    private volatile String pdfPath = null;
    private volatile Boolean pdfReady = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.fra_mymeans_personalinformation_layout, container, false);
        initViews(fragmentView);
        // On first display onResume follows right after onCreateView, so two profile requests run
        // and the later reply overwrites the views.
        setListenersAndLoad();
        return fragmentView;
    }

    private void initViews(View fragmentView) {
        submitButton = (TextView) fragmentView.findViewById(R.id.fra_mymeans_personalinformation_tv_btn);
        avatarView = (ImageView) fragmentView.findViewById(R.id.fra_mymeans_personalinformation_pic_url);
        realNameView = (TextView) fragmentView.findViewById(R.id.fra_mymeans_personalinformation_real_name);
        phoneView = (TextView) fragmentView.findViewById(R.id.fra_mymeans_personalinformation_phone);
        emailView = (TextView) fragmentView.findViewById(R.id.fra_mymeans_personalinformation_email);
        addressView = (TextView) fragmentView.findViewById(R.id.fra_mymeans_personalinformation_address);
        postCodeView = (TextView) fragmentView.findViewById(R.id.fra_mymeans_personalinformation_post_code);
        emergencyContactView = (TextView) fragmentView.findViewById(R.id.fra_mymeans_personalinformation_emergency_contact);
        emergencyPhoneView = (TextView) fragmentView.findViewById(R.id.fra_mymeans_personalinformation_emergency_phone);
        agreementView = (TextView) fragmentView.findViewById(R.id.fra_mymeans_personalinformation_agreement);
    }

    private void setListenersAndLoad() {
        submitButton.setOnClickListener(this);
        avatarView.setOnClickListener(this);
        agreementView.setOnClickListener(this);
        loadPersonalInfo();
    }

    private void loadPersonalInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(AccountApi.getProfile());
                    Log.e(logTag, jsonObject.toString());
                    Message message = new Message();
                    // Success carries result_object as data, while other codes carry
                    // result_message. IOException and JSONException only print, and no message is
                    // posted, so the views keep their current text.
                    if (jsonObject.getInt("result_code") == AppUtils.STATUS_OK) {
                        message.obj = new ApiResponse(jsonObject.getInt("result_code"), jsonObject.getJSONObject("result_object"));
                    } else {
                        message.obj = new ApiResponse(jsonObject.getInt("result_code"), jsonObject.getString("result_message"));
                    }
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
     * Each getString throws JSONException if its key is absent. The handler catches it, so fields
     * set before the missing key stay filled and later ones keep their old text.
     */
    private void showPersonalInfo(ApiResponse apiResponse) throws JSONException {
        if (apiResponse.getCode() == AppUtils.STATUS_OK) {
            // A space is appended after the name, and that text, space included, is what onClick
            // later passes to submit.
            realNameView.setText(apiResponse.getData().getString("real_name") + " ");
            phoneView.setText(apiResponse.getData().getString("phone"));
            // Empty values leave the view's existing text, either the layout default or an earlier
            // load, rather than clearing it.
            if (!StringUtils.isEmpty(apiResponse.getData().getString("email"))) {
                emailView.setText(apiResponse.getData().getString("email"));
            }
            if (!StringUtils.isEmpty(apiResponse.getData().getString("address"))) {
                addressView.setText(apiResponse.getData().getString("address"));
            }
            if (!StringUtils.isEmpty(apiResponse.getData().getString("post_code"))) {
                postCodeView.setText(apiResponse.getData().getString("post_code"));
            }
            if (!StringUtils.isEmpty(apiResponse.getData().getString("emergency_contact"))) {
                emergencyContactView.setText(apiResponse.getData().getString("emergency_contact"));
            }
            if (!StringUtils.isEmpty(apiResponse.getData().getString("emergency_phone"))) {
                emergencyPhoneView.setText(apiResponse.getData().getString("emergency_phone"));
            }
            String picUrl = apiResponse.getData().getString("pic_url");
            if (!StringUtils.isEmpty(picUrl)) {
                // If the URL fails to load, Picasso shows one placeholder; a missing URL shows a
                // different default head image.
                Picasso.with(getActivity()).load(picUrl)
                        .error(R.mipmap.fra_account_icon_person_nowide)
                        .transform(new RoundedCornersTransformation(avatarView.getWidth(), 0))
                        .fit()
                        .into(avatarView);
            } else {
                avatarView.setImageResource(R.mipmap.personalinformation_icon_head);
            }
            // Only id_auth 0 counts as unauthenticated; any other integer is treated as
            // authenticated.
            if (apiResponse.getData().getInt("id_auth") == 0) {
                setIdentityStyle(false);
                this.idAuthorized = false;
            } else {
                setIdentityStyle(true);
                this.idAuthorized = true;
            }
        } else {
            // Non-OK responses go to handleResponse with the server's message.
            handleResponse(apiResponse);
        }
    }

    /**
     * When valid, only the colour changes and no listener is attached. When invalid, tapping the
     * name opens XwWebActivity with extra input=0 and finishes the host activity.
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
                    getActivity().finish();
                }
            });
        }
    }

    /**
     * Runs on a background thread and saves the contract as la.pdf. pdfPath is set for any
     * returned file, but pdfReady only for a non-empty one. Exceptions are swallowed, so the next
     * tap retries.
     */
    private void downloadContract() {
        String contractUrl = AppUtils.BASE_URL + "rest/my/contract/la" + "?token=" + AppUtils.token + "&v=" + AppUtils.versionName;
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

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Passes whatever the views show, so a field skipped during loading because it was
            // empty sends the layout's own text.
            case R.id.fra_mymeans_personalinformation_tv_btn:
                ((OnSubmitListener) getActivity()).submit(realNameView.getText().toString(),
                        phoneView.getText().toString(),
                        idAuthorized,
                        emailView.getText().toString(),
                        addressView.getText().toString(),
                        postCodeView.getText().toString(),
                        emergencyContactView.getText().toString(),
                        emergencyPhoneView.getText().toString());
                break;
            case R.id.fra_mymeans_personalinformation_pic_url:
                // When the upload screen closes, onResume runs again and reloads the profile,
                // which picks up a new avatar URL.
                startActivity(new Intent(getActivity(), UploadDialogActivity.class));
                break;
            case R.id.fra_mymeans_personalinformation_agreement:
                // Until a non-empty download sets pdfReady, each tap requests permission and
                // downloads again.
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
                    checkAndRequestPermissions(PermissionUtil.storagePermissions,
                            false, new PermissionCallback() {
                                @Override
                                public void onPermissionsGranted() {
                                    // The download thread starts before the toast is shown, and
                                    // the toast tells the user to tap again later.
                                    downloadContract();
                                    Toast.makeText(getActivity(), "合同下载中，请稍后点击查看", Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onPermissionsDenied() {

                                }
                            });
                }
                break;
        }
    }

    /**
     * Reloads every time the fragment resumes, in addition to the load started from onCreateView.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadPersonalInfo();
    }

    /**
     * Implemented by the host activity, which receives the displayed profile values and the
     * authentication flag when submit is tapped.
     */
    public interface OnSubmitListener {
        void submit(String realName, String phone, Boolean idAuthorized, String email, String address,
                    String postCode, String emergencyContact, String emergencyPhone);
    }
}
