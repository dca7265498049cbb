/*
 * Shows the user's real name, ID code and contract line, and lets the contract be downloaded and
 * opened as a PDF. loadUserInfo reads the profile on a worker thread into public fields of the
 * host MyMeansActivity. fillUserInfo and setupContract then copy those fields into the views on
 * the main thread. On an active contract link, a tap before any download has finished starts
 * downloadContract, and a tap after one has finished opens the file. The download thread writes
 * pdfPath and downloaded, and the click handler on the main thread reads them.
 */
package com.evvolin.framgent;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evvolin.R;
import com.evvolin.activity.MyMeansActivity;
import com.evvolin.api.AccountApi;
import com.evvolin.util.AppUtils;
import com.evvolin.util.StringUtils;
import com.evvolin.view.TwoButtonDialog;

import java.io.File;

import org.json.JSONObject;

public class MymeansAuthenticationSuccessFragment extends Fragment {
    private TextView realNameView, idCodeView, contractView;
    private String logTag = "MymeansAuthenticationSuccessFragment", pdfPath;
    /**
     * False until downloadContract finishes; while it is false, a tap on the contract link starts
     * a download.
     */
    private Boolean downloaded = false;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fra_mymeans_authentication_success_layout,
                container, false);
        bindViews(contentView);
        loadUserInfo();
        return contentView;
    }

    /**
     * Fills the activity's fields from the profile reply (the one page 3 reads) and the identity
     * contract address that pages 3 and 5 download, then shows them.
     */
    private void loadUserInfo() {
        // Captured before the thread starts, so the thread writes to this activity even if the
        // fragment is detached meanwhile. The UI step checks getActivity() again before it touches
        // any view.
        final MyMeansActivity activity = (MyMeansActivity) getActivity();
        new Thread() {
            @Override
            public void run() {
                try {
                    // Any failure, from the request or from a missing key, is only printed, and
                    // the views are not filled.
                    JSONObject data = new JSONObject(AccountApi.getProfile()).getJSONObject("result_object");
                    activity.realName = data.getString("real_name");
                    activity.idCode = data.getString("id_code");
                    activity.contractInfo = data.getString("contract_info");
                    activity.contractFlag = data.getInt("contract_flag");
                    // contractUrl is a fixed path under AppUtils.BASE_URL, not a value taken from
                    // the reply.
                    activity.contractUrl = AppUtils.BASE_URL + "rest/my/contract/la";
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                fillUserInfo();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * 绑定相关的Views
     *
     * @param contentView 当前的顶级视图
     */
    private void bindViews(View contentView) {
        this.realNameView = (TextView) contentView.findViewById(R.id.fra_mymeans_authentication_success_real_name);
        this.idCodeView = (TextView) contentView.findViewById(R.id.fra_mymeans_authentication_success_id_code);
        this.contractView = (TextView) contentView.findViewById(R.id.fra_contract_agreement);
    }

    /**
     * 设置当前用户的基本信息
     */
    private void fillUserInfo() {
        this.realNameView.setText(((MyMeansActivity) getActivity()).realName);
        this.idCodeView.setText(((MyMeansActivity) getActivity()).idCode);
        setupContract();
    }

    /**
     * Reads the fields that loadUserInfo stored on the activity, so it must run after that thread
     * has written them.
     */
    private void setupContract() {
        this.contractView.setText(((MyMeansActivity) getActivity()).contractInfo);
        // The contract link works only when contractFlag equals 3; otherwise it is greyed out and
        // disabled.
        if (((MyMeansActivity) getActivity()).contractFlag != 3) {
            this.contractView.setTextColor(AppUtils.COLOR_SHADOW);
            // The link is disabled and gets no listener, so taps on it do nothing.
            this.contractView.setEnabled(false);
        } else {
            this.contractView.setTextColor(AppUtils.COLOR_DARK_GREEN);
            this.contractView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (downloaded) {
                        // Opens the stored file with the intent that StringUtils.buildPdfIntent
                        // builds. If no app can handle it, startActivity throws and the dialog
                        // below offers the reader's store page instead.
                        Intent pdfIntent = StringUtils.buildPdfIntent(pdfPath);
                        try {
                            startActivity(pdfIntent);
                        } catch (ActivityNotFoundException e) {
                            TwoButtonDialog.Builder builder = new TwoButtonDialog.Builder(getActivity());
                            builder.setMessage("请下载Adobe Reader查看");
                            builder.setTitle("温馨提示");
                            builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    // A market: URI for the com.adobe.reader package, which an
                                    // installed app store opens.
                                    intent.setData(Uri.parse("market://details?id=" + "com.adobe.reader"));
                                    startActivity(intent);
                                }
                            });
                            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.create().show();
                        }
                    } else {
                        Toast.makeText(getActivity(), "合同下载中，请稍后点击查看",
                                Toast.LENGTH_SHORT).show();
                        // This tap only starts the download, and the user taps again once it has
                        // finished.
                        downloadContract(((MyMeansActivity) getActivity()).contractUrl);
                    }
                }
            });
        }
    }

    private void downloadContract(String baseUrl) {
        // The token and the app version are added to the base address as query parameters.
        final String downloadUrl = baseUrl + "?token=" + AppUtils.token +
                "&v=" + AppUtils.versionName;
        // the full URL carries the token, so only the base address is logged
        Log.e(logTag, baseUrl);
        new Thread() {
            @Override
            public void run() {
                try {
                    // AppUtils.downloadFile is given invest.pdf as the file name.
                    File file = AppUtils.downloadFile(downloadUrl, "invest.pdf");
                    Log.e(logTag, file.length() + "=======" + file.getAbsolutePath());
                    pdfPath = file.getAbsolutePath();
                    downloaded = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
