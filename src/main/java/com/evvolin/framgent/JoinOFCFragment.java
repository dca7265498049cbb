/*
 * Gathers an application. It shows the real name and user name held by the host JoinOFCActivity
 * and lets the user pick files through MultiUploadActivity. It then zips and Base64-encodes those
 * files on a background thread and submits the encoded text through OfcApi on another thread. The
 * fields selectedPaths, isFirst, encodedFile and fileReady carry state between the pick, the
 * encoding and the submit click, and a submit goes ahead only once the encoding thread has set
 * fileReady. The server reply comes back through resultHandler to handleResult, so the host must
 * be a JoinOFCActivity that also implements OnFinishListener or the casts fail.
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
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.activity.JoinOFCActivity;
import com.evvolin.activity.MultiUploadActivity;
import com.evvolin.activity.XwWebActivity;
import com.evvolin.api.OfcApi;
import com.evvolin.base.BaseFragment;
import com.evvolin.model.ApiResponse;
import com.evvolin.permission.PermissionUtil;
import com.evvolin.util.AppUtils;
import com.evvolin.view.OneButtonDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class JoinOFCFragment extends BaseFragment implements View.OnClickListener {


    private TextView realNameView, phoneView, addFileView, submitView;
    /**
     * Holds the paths last returned by MultiUploadActivity. It is null until the first pick, and
     * while it is null the picker is opened with no extras at all.
     */
    private ArrayList selectedPaths = null;
    private String logTag = "JoinOFCFragment";
    /**
     * Written by the encoding thread and read on the click path. Both fields are volatile and
     * fileReady is written after encodedFile, so a reader that sees fileReady true also sees the
     * new encodedFile.
     */
    private volatile String encodedFile = "";
    private volatile Boolean fileReady = false;
    /**
     * True before any pick and after each submit, and false right after a pick; it is handed to
     * MultiUploadActivity together with the paths.
     */
    private Boolean isFirst = true;


    /**
     * Receives the ApiResponse posted by the upload thread, so handleResult runs on the looper
     * this handler was bound to rather than on the worker thread.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            handleResult((ApiResponse)msg.obj);
        }
    };

    /**
     * Loading is hidden for every reply. Only a code equal to AppUtils.STATUS_OK tells the host to
     * finish; any other code leaves the form open with nothing else shown.
     */
    private void handleResult(ApiResponse response) {
        ((JoinOFCActivity)getActivity()).hideLoading();
        if (response.getCode() == AppUtils.STATUS_OK) {
            ((OnFinishListener)getActivity()).onFinish();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fra_join_ofc_layout, container, false);
        bindViews(view);
        setListeners();
        return view;
    }

    private void setListeners() {
        addFileView.setOnClickListener(this);
        submitView.setOnClickListener(this);
    }

    private void bindViews(View view) {
        realNameView = (TextView) view.findViewById(R.id.fra_join_ofc_real_name);
        phoneView = (TextView) view.findViewById(R.id.fra_join_ofc_phone);
        addFileView = (TextView) view.findViewById(R.id.fra_join_ofc_add_file);
        submitView = (TextView) view.findViewById(R.id.fra_join_ofc_tvbtn);
        realNameView.setOnClickListener(this);
        // With resultCode 0 both fields are filled and the name is locked. With 5 they are filled
        // but the name stays tappable, which leads to XwWebActivity in onClick. Any other code
        // leaves both fields empty.
        if (((JoinOFCActivity)getActivity()).resultCode == 0) {
            fillUserInfo(true);
        } else if (((JoinOFCActivity)getActivity()).resultCode == 5) {
            fillUserInfo(false);
        }
    }

    private void fillUserInfo(Boolean isVerified) {
        if (isVerified) {
            realNameView.setText(((JoinOFCActivity)getActivity()).realName);
            phoneView.setText(((JoinOFCActivity)getActivity()).userName);
            realNameView.setClickable(false);
        } else {
            realNameView.setClickable(true);
            realNameView.setText(((JoinOFCActivity)getActivity()).realName);
            phoneView.setText(((JoinOFCActivity)getActivity()).userName);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fra_join_ofc_add_file:
                // The picker opens only after storage permissions are granted, using request code
                // 200; on denial nothing happens and the previous selection stays.
                checkAndRequestPermissions(PermissionUtil.storagePermissions, false, new PermissionCallback() {
                    @Override
                    public void onPermissionsGranted() {
                        Intent intent = new Intent(getActivity(), MultiUploadActivity.class);
                        if(selectedPaths != null) {
                            Bundle bundle = new Bundle();
                            bundle.putStringArrayList("path", selectedPaths);
                            bundle.putBoolean("isFirst", isFirst);
                            intent.putExtras(bundle);
                        }
                        startActivityForResult(intent, 200);
                    }
                    @Override
                    public void onPermissionsDenied() {

                    }
                });

                break;
            case R.id.fra_join_ofc_real_name:
                // Opens XwWebActivity with input 0 and finishes the host activity, so the files
                // picked in this form are not kept.
                Intent intent = new Intent(getActivity(), XwWebActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("input", 0);
                intent.putExtras(bundle);
                startActivity(intent);
                getActivity().finish();
                break;

            case R.id.fra_join_ofc_tvbtn:
                // Submit depends on the host's resultCode. With 0 it uploads only once encoding
                // has finished and otherwise shows a wait dialog; with 5 it shows a dialog asking
                // for real-name verification; other codes do nothing. Before any pick fileReady is
                // false, so submitting with no files also shows the wait dialog.
                if (((JoinOFCActivity)getActivity()).resultCode == 0) {
                    if (fileReady) {
                        uploadFile(encodedFile);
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
                } else if (((JoinOFCActivity)getActivity()).resultCode == 5) {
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

            default:
                break;

        }
    }

    /**
     * The parameter shadows the field, so the thread sends the text captured at click time even if
     * a new pick starts re-encoding. On an IO or JSON failure no message is sent, so handleResult
     * never runs and only hideLoading is called, from the worker thread.
     */
    private void uploadFile(final String encodedFile) {
        ((JoinOFCActivity)getActivity()).showLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = OfcApi.submitOfcApply(encodedFile);
                    JSONObject jsonObject = new JSONObject(result);
                    Log.e(logTag, jsonObject.toString());
                    Message message = new Message();
                    message.obj = new ApiResponse(jsonObject.getInt("result_code"), jsonObject.getString("result_message"));
                    resultHandler.sendMessage(message);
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The branch is chosen by the result code the picker returned (200), and requestCode is
        // not checked.
        switch (resultCode) {
            case 200:
                selectedPaths = data.getStringArrayListExtra("path");
                addFileView.setText("已选取" + selectedPaths.size() + "个文件");
                Log.e(logTag, "" +  selectedPaths.size());
                isFirst = false;
                // Cleared before the thread starts, so a submit during encoding shows the wait
                // dialog instead of sending the previous selection's text.
                fileReady = false;
                // Pack the selected files and encode them in the background; submitting waits for fileReady
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        File file = AppUtils.createApplyZip(selectedPaths);
                        try {
                            FileInputStream inputFile = new FileInputStream(file);
                            // The whole zip is read into one array sized by file.length() cast to
                            // int, using a single read call.
                            byte[] buffer = new byte[(int)file.length()];
                            inputFile.read(buffer);
                            inputFile.close();
                            // NO_WRAP gives a single line with no line breaks. If opening or
                            // reading the zip throws, fileReady stays false, so every submit shows
                            // the wait dialog until a later pick encodes successfully.
                            encodedFile = Base64.encodeToString(buffer, Base64.NO_WRAP);
                            Log.e("JoinOFCFragment", "" + encodedFile.length());
                            fileReady = true;
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }


                    }
                }).start();
                break;

            default:
                break;
        }
    }

    /**
     * Implemented by the host activity; handleResult calls onFinish after a successful submit.
     */
    public interface OnFinishListener {
        void onFinish();
    }

}
