/*
 * Collects a loan application from a user whose real-name state comes from LoanActivity, lets them
 * attach files, and submits everything on a worker thread. Tapping the file field opens
 * MultiUploadActivity. The returned paths are zipped and Base64-encoded on another thread, and the
 * compressed flag is set only when that finishes for the current selection. onClick checks the
 * four text fields in order and then calls submitLoan. The reply reaches handleLoanResult through
 * resultHandler. On success the host activity is told to finish through OnLoanSuccessListener;
 * otherwise the server message is shown in a dialog.
 */
package com.evvolin.framgent;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.activity.LoanActivity;
import com.evvolin.activity.MultiUploadActivity;
import com.evvolin.activity.XwWebActivity;
import com.evvolin.api.LoanApi;
import com.evvolin.base.BaseFragment;
import com.evvolin.model.ApiResponse;
import com.evvolin.permission.PermissionUtil;
import com.evvolin.util.AppUtils;
import com.evvolin.util.StringUtils;
import com.evvolin.view.OneButtonDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every cast of getActivity() here expects the host to be LoanActivity, and handleLoanResult also
 * expects it to implement OnLoanSuccessListener.
 */
public class LoanLoanFragment extends BaseFragment implements View.OnClickListener {

    private String TAG = "LoanLoanFragment";
    //UI
    private TextView realNameText;
    private TextView phoneText;

    private EditText amountEdit;
    private EditText usageEdit;
    private EditText termEdit;
    private EditText descEdit;

    private TextView fileText;
    private TextView submitButton;
    //file
    private ArrayList selectedPaths = null;
    /**
     * Holds the Base64 text of the zip built from the latest selection. It stays empty until a zip
     * for the current selectedPaths has been read.
     */
    private String base64Image = "";
    /**
     * Set true only after base64Image has been stored. Submit is refused while this is false, so
     * an application cannot be sent before the latest pick has finished encoding.
     */
    private Boolean compressed = false;
    /**
     * Sent to MultiUploadActivity together with the previous paths. It becomes false when a pick
     * returns and true again after a submit.
     */
    private Boolean isFirst = true;

    /**
     * A no-argument Handler binds to the looper of the thread that constructs the fragment.
     * handleMessage and posted runnables run there, which is how both the submit worker and the
     * compression worker get results back to the views.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            handleLoanResult((ApiResponse) msg.obj);
        }
    };

    /**
     * Implemented by the host activity, which handleLoanResult casts to this type when a reply
     * succeeds.
     */
    public interface OnLoanSuccessListener {
        void onFinish();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fra_loan_loan_layout, container, false);
        bindViews(view);
        setupViews();
        //返回view
        return view;
    }


    private void bindViews(View view) {
        phoneText = (TextView) view.findViewById(R.id.fra_loan_loan_phone);
        amountEdit = (EditText) view.findViewById(R.id.fra_loan_loan_account);
        termEdit = (EditText) view.findViewById(R.id.fra_loan_loan_term);
        usageEdit = (EditText) view.findViewById(R.id.fra_loan_loan_usage);
        descEdit = (EditText) view.findViewById(R.id.fra_loan_loan_desc);

        fileText = (TextView) view.findViewById(R.id.fra_loan_loan_file);
        submitButton = (TextView) view.findViewById(R.id.fra_loan_loan_tvbtn);

        realNameText = (TextView) view.findViewById(R.id.fra_loan_loan_real_name);
    }


    /**
     * A resultCode of 0 shows the name as verified and not clickable. A code of 5 shows it in
     * orange and clickable, so a tap opens real-name verification. Any other code leaves the views
     * as inflated.
     */
    private void setupViews() {
        realNameText.setOnClickListener(this);
        if (((LoanActivity) getActivity()).resultCode == 0) {
            setRealNameState(true);
        } else if (((LoanActivity) getActivity()).resultCode == 5) {
            setRealNameState(false);
        }

        submitButton.setOnClickListener(this);
        fileText.setOnClickListener(this);
    }

    /**
     * The form fields are read on the calling thread before the worker starts, so the worker never
     * touches the EditTexts. encodedFiles is the Base64 zip payload. An IO or JSON error posts a
     * failure message to resultHandler.
     */
    private void submitLoan(final String encodedFiles) {
        ((LoanActivity) getActivity()).showLoading();
        final String amount = amountEdit.getText().toString();
        final String usage = usageEdit.getText().toString();
        final String term = termEdit.getText().toString();
        final String refundDesc = descEdit.getText().toString();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The applyLoan reply is parsed here off the main thread, so the network call
                    // and the JSON parsing never block the UI.
                    JSONObject jsonObject = new JSONObject(LoanApi.applyLoan(amount, usage, term, refundDesc, encodedFiles));
                    Log.e(TAG, jsonObject.toString());
                    Message msg = new Message();
                    // Both keys are required. If either is absent, a JSONException is thrown and
                    // a failure is posted.
                    msg.obj = new ApiResponse(jsonObject.getInt("result_code"), jsonObject.getString("result_message"));
                    resultHandler.sendMessage(msg);
                } catch (IOException e) {
                    // obtainMessage(0, obj) sets what to 0 and obj to the response. handleMessage
                    // reads only obj, so a local failure follows the same path as a server reply
                    // with code -1.
                    resultHandler.obtainMessage(0, new ApiResponse(-1, "提交失败，请稍后重试")).sendToTarget();
                    e.printStackTrace();
                } catch (JSONException e) {
                    resultHandler.obtainMessage(0, new ApiResponse(-1, "提交失败，请稍后重试")).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Returns early if the fragment is detached, because hideLoading and the listener both need
     * the activity. Any code other than AppUtils.STATUS_OK, including the -1 posted for local
     * failures, shows its message in a one-button dialog.
     */
    private void handleLoanResult(ApiResponse response) {
        if (getActivity() == null) {
            return;
        }
        ((LoanActivity) getActivity()).hideLoading();
        if (response.getCode() == AppUtils.STATUS_OK) {
            ((OnLoanSuccessListener) getActivity()).onFinish();
        } else {
            OneButtonDialog.Builder builder = new OneButtonDialog.Builder(getActivity());
            builder.setMessage(response.getMessage());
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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fra_loan_loan_tvbtn:  //提交订单
                // The checks run in the order amount, usage, term, repayment description, and the
                // first empty field gets a dialog naming it. The loan is sent only when all four
                // are filled and compressed is true.
                if (((LoanActivity) getActivity()).resultCode == 0) {   //0已实名 5未实名
                    if (StringUtils.isEmpty(amountEdit.getText().toString())) {
                        OneButtonDialog.Builder builder = new OneButtonDialog.Builder(getActivity());
                        builder.setMessage("请输入借款金额");
                        builder.setTitle("温馨提示");
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    } else if (StringUtils.isEmpty(usageEdit.getText().toString())) {
                        OneButtonDialog.Builder builder = new OneButtonDialog.Builder(getActivity());
                        builder.setMessage("请输入借款用途");
                        builder.setTitle("温馨提示");
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    } else if (StringUtils.isEmpty(termEdit.getText().toString())) {
                        OneButtonDialog.Builder builder = new OneButtonDialog.Builder(getActivity());
                        builder.setMessage("请输入借款期限");
                        builder.setTitle("温馨提示");
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    } else if (StringUtils.isEmpty(descEdit.getText().toString())) {
                        OneButtonDialog.Builder builder = new OneButtonDialog.Builder(getActivity());
                        builder.setMessage("请输入还款说明");
                        builder.setTitle("温馨提示");
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    } else if (compressed) {
                        submitLoan(base64Image);
                        // Resets isFirst so the next MultiUploadActivity launch receives
                        // isFirst=true along with the earlier paths.
                        isFirst = true;
                    } else {
                        OneButtonDialog.Builder builder = new OneButtonDialog.Builder(getActivity());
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
                } else if (((LoanActivity) getActivity()).resultCode == 5) {
                    OneButtonDialog.Builder builder = new OneButtonDialog.Builder(getActivity());
                    builder.setMessage("请先进行实名认证");
                    builder.setTitle("温馨提示");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
                break;
            case R.id.fra_loan_loan_file:   //文件上传
                // Storage permissions are requested before the picker opens. If they are denied,
                // the callback does nothing.
                checkAndRequestPermissions(PermissionUtil.storagePermissions,
                        false, new PermissionCallback() {
                            @Override
                            public void onPermissionsGranted() {
                                //选择批量上传图片
                                Intent intent = new Intent(getActivity(), MultiUploadActivity.class);
                                // Previous paths and isFirst are passed only when an earlier pick
                                // exists, so the first launch carries no extras.
                                if (selectedPaths != null) {
                                    Bundle bundle = new Bundle();
                                    bundle.putStringArrayList("path", selectedPaths);
                                    bundle.putBoolean("isFirst", isFirst);
                                    intent.putExtras(bundle);
                                }
                                // Request code 200. onActivityResult dispatches on the result
                                // code, not on this request code.
                                startActivityForResult(intent, 200);
                            }

                            @Override
                            public void onPermissionsDenied() {

                            }
                        });
                break;
            case R.id.fra_loan_loan_real_name:
                // Opens XwWebActivity with input 0 and finishes the host activity, so this form
                // and any file selection are dropped.
                Intent intent = new Intent(getActivity(), XwWebActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("input", 0);
                intent.putExtras(bundle);
                startActivity(intent);
                getActivity().finish();
                break;
        }
    }


    /**
     * Both states show realName and userName from LoanActivity. They differ only in whether the
     * name is clickable and in its colour.
     */
    private void setRealNameState(Boolean isReal) {
        if (isReal) {
            realNameText.setText(((LoanActivity) getActivity()).realName);
            phoneText.setText(((LoanActivity) getActivity()).userName);
            realNameText.setClickable(false);
            realNameText.setTextColor(getResources().getColor(R.color.black80));
        } else {
            realNameText.setClickable(true);
            realNameText.setText(((LoanActivity) getActivity()).realName);
            realNameText.setTextColor(getResources().getColor(R.color.progress_orange));
            phoneText.setText(((LoanActivity) getActivity()).userName);
        }
    }


    /**
     * Called from the compression worker, so it posts to resultHandler in order to touch the view
     * on that handler's thread. The identity check skips the message if the user has picked again
     * since, so a stale failure cannot overwrite the text for the newer selection.
     */
    private void onCompressFailed(final ArrayList paths) {
        resultHandler.post(new Runnable() {
            @Override
            public void run() {
                if (paths == selectedPaths) {
                    fileText.setText("文件压缩失败，请重新选择");
                }
            }
        });
    }

    /**
     * Switches on resultCode, not requestCode. A result code of 200 carries the chosen paths in
     * the "path" extra.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case 200:   //图片添加返回
                selectedPaths = data.getStringArrayListExtra("path");
                fileText.setText("已选取" + selectedPaths.size() + "个文件");
                isFirst = false;
                // Clears compressed before the worker starts, so a submit cannot send the previous
                // selection's base64Image.
                compressed = false;
                // Captures this selection's list, which the worker compares by reference with
                // selectedPaths. For example, if the user picks A and then B, A's worker sees
                // paths != selectedPaths and drops its result, so only B's worker sets base64Image
                // and compressed.
                final ArrayList paths = selectedPaths;
                Log.e(TAG, selectedPaths.size() + "");

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // createApplyZip builds one zip from the given paths, and the whole file
                        // is then read into a byte array sized to its length.
                        File zipFile = AppUtils.createApplyZip(paths);
                        try {
                            FileInputStream inputFile = new FileInputStream(zipFile);
                            byte[] buffer = new byte[(int) zipFile.length()];
                            inputFile.read(buffer);
                            inputFile.close();
                            // NO_WRAP produces a single line without newline characters, so the
                            // text can be sent as one form value.
                            String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);
                            Log.e("LoanFragment", encoded.length() + "");
                            if (paths == selectedPaths) {
                                base64Image = encoded;
                                compressed = true;
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            onCompressFailed(paths);
                        } catch (IOException e) {
                            e.printStackTrace();
                            onCompressFailed(paths);
                        }
                    }
                }).start();
                break;
        }
    }
}
