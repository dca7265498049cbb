/*
 * Base screen for the app's activities that ties each screen into shared process state and common
 * user prompts. On creation it joins the network receiver's static listener list and the
 * application's ActivityStack, and on destruction it leaves both. Connectivity changes show or
 * hide the base_net_view banner, which opens NonetActivity when tapped. handleResponse maps API
 * result codes to login, message or replacement screens. The runtime-permission flow stores a
 * flag, a callback and a list in requestPermissions, which onRequestPermissionsResult later reads
 * to decide between onGranted, onDenied and a settings dialog.
 */
package com.evvolin.base;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;

import com.evvolin.R;
import com.evvolin.activity.LoginActivity;
import com.evvolin.activity.NeedXwActivity;
import com.evvolin.activity.NonetActivity;
import com.evvolin.activity.XwWebActivity;
import com.evvolin.model.ApiResponse;
import com.evvolin.permission.PermissionUtil;
import com.evvolin.receiver.NetBroadcastReceiver;
import com.evvolin.util.AppUtils;
import com.evvolin.util.NetworkUtils;
import com.evvolin.view.LoadingDialog;
import com.evvolin.view.OneButtonDialog;
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;

import java.util.ArrayList;

public class BaseActivity extends RxAppCompatActivity implements NetBroadcastReceiver.NetworkChangeListener {
    private static final String TAG = "BaseActivity";
    public static final int PERMISSION_REQUEST_CODE = 100;
    public static final int SETTINGS_REQUEST_CODE = 200;
    /**
     * The permissions that onRequestPermissionsResult treats as required; a refused permission
     * that is not in this list never leads to the denied path.
     */
    protected static final ArrayList<String> BASE_PERMISSIONS = new ArrayList<String>() {
        {
            add(Manifest.permission.INTERNET);
            add(Manifest.permission.READ_EXTERNAL_STORAGE);
            add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            add(Manifest.permission.CAMERA);
            add(Manifest.permission.CALL_PHONE);
        }
    };
    private Context activity;
    private LinearLayout netView;
    private LinearLayout placeholderView;

    /**
     * Created at most once per activity by showLoading and then reused, so later calls only
     * re-show the same dialog.
     */
    LoadingDialog loadingDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        // 注册网络变化监听
        NetBroadcastReceiver.listeners.add(this);
        BaseApplication.ActivityStack.push(this);
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy so a dialog that is still showing is dismissed while the
        // activity's window still exists.
        hideLoading();
        super.onDestroy();
        NetBroadcastReceiver.listeners.remove(this);
        BaseApplication.ActivityStack.remove(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // Replacing the stored intent makes later getIntent calls return the newest launch
            // intent instead of the one that first created the activity.
            setIntent(intent);
            activity = this;
        }
    }


    public void showNetView() {
        // The current layout must contain base_net_view, or the cast result is null and
        // setVisibility throws.
        netView = (LinearLayout)findViewById(R.id.base_net_view);
        netView.setVisibility(View.VISIBLE);
        // Each call builds a fresh intent and replaces any earlier click listener on the banner.
        final Intent netIntent = new Intent(this, NonetActivity.class);
        netView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(netIntent);
            }
        });
    }

    public void hideNetView() {
        netView = (LinearLayout)findViewById(R.id.base_net_view);
        // INVISIBLE keeps the banner's space in the layout, unlike GONE.
        netView.setVisibility(View.INVISIBLE);
    }


    public void showLoading() {
        if(loadingDialog == null) {
            loadingDialog = LoadingDialog.show(this);
            loadingDialog.onWindowFocusChanged(true);
            loadingDialog.setMessage("加载中...");
            loadingDialog.setTitle("");
        }
        // Avoids calling show on a dialog that is already on screen.
        if(!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    public void hideLoading(){
        // The null check matters because onDestroy calls this even when showLoading was never
        // used.
        if (null != loadingDialog && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onNetworkChanged() {
        // The network receiver calls this through the listener list; a type of 0 shows the banner,
        // and any other value hides it.
        if (NetworkUtils.getNetworkType(this) == 0) {
            showNetView();
        } else {
            hideNetView();
        }
    }

    /**
     * Returns false when the context is null or there is no active network, and otherwise reports
     * whether the active network is available.
     */
    public boolean isNetworkAvailable(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager)context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * Only ever shows the banner; when a network is available the banner is left in whatever state
     * it already had.
     */
    public void checkNetwork() {
        if (!isNetworkAvailable(this)) {
            netView = (LinearLayout)findViewById(R.id.base_net_view);
            netView.setVisibility(View.VISIBLE);
            final Intent netIntent = new Intent(this, NonetActivity.class);
            netView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(netIntent);
                }
            });
        }
    }

    // 每次获取资源时都恢复为默认配置
    @Override
    public Resources getResources() {
        // On every access, any non-default setting is reset; for example, a system font scale of
        // 1.3 becomes 1.0, so text sizes ignore the user's font scaling.
        Resources resources = super.getResources();
        Configuration configuration = new Configuration();
        configuration.setToDefaults();
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return resources;
    }

    /**
     * Codes 400 and 401 both clear the login flag and open LoginActivity with index 0. Code 1
     * shows the server message in a dialog. CODE_NEED_XW and CODE_NEED_XW_PASSWORD replace this
     * screen. Any other code is ignored.
     */
    public void handleResponse(ApiResponse apiResponse) {
        // apiResponse must not be null, because getCode is called on it with no check.
        if (apiResponse.getCode() == AppUtils.STATUS_BAD_REQUEST) {
            AppUtils.loggedIn = false;
            Intent intent = new Intent(this, LoginActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("index", 0);
            intent.putExtras(bundle);
            startActivity(intent);
        } else if (apiResponse.getCode() == AppUtils.STATUS_UNAUTHORIZED) {
            AppUtils.loggedIn = false;
            Intent intent = new Intent(this, LoginActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("index", 0);
            intent.putExtras(bundle);
            startActivity(intent);
        }else if (apiResponse.getCode() == 1) {
            OneButtonDialog.Builder builder = new OneButtonDialog.Builder(this);
            builder.setMessage(apiResponse.getMessage());
            builder.setTitle("温馨提示");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } else if (apiResponse.getCode() == AppUtils.CODE_NEED_XW) {
            Intent intent = new Intent(this, NeedXwActivity.class);
            startActivity(intent);
            // Finishing after the start removes this screen from the back stack, so Back from the
            // new screen does not return here.
            this.finish();
        } else if (apiResponse.getCode() == AppUtils.CODE_NEED_XW_PASSWORD) {
            Intent intent = new Intent(this, XwWebActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("input", 6);
            intent.putExtras(bundle);
            startActivity(intent);
            this.finish();
        }
    }


    /**
     * Receives the outcome of requestPermissions, either at once when nothing needs asking or
     * later from onRequestPermissionsResult.
     */
    public interface PermissionCallback {
        void onGranted();

        void onDenied();
    }

    /**
     * Shared state between requestPermissions and the asynchronous result callbacks; a newer
     * request overwrites it before an older one is answered.
     */
    private boolean finishOnCancel = false;
    private ArrayList<String> pendingPermissions = new ArrayList<>();
    private PermissionCallback permissionCallback;

    /**
     * A null or empty list returns without calling back. Otherwise the flag, callback and list
     * overwrite any earlier pending request, so only the last caller's callback is answered.
     */
    public void requestPermissions(ArrayList<String> permissions, boolean finishOnCancel, PermissionCallback callback) {
        if (permissions == null || permissions.size() == 0) {
            return;
        }
        this.finishOnCancel = finishOnCancel;
        permissionCallback = callback;
        pendingPermissions = permissions;

        // Below Android M, permissions are granted at install time, so the callback fires
        // immediately.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only ungranted permissions are sent; for example, asking for CAMERA and CALL_PHONE
            // when CAMERA is already granted sends just CALL_PHONE.
            ArrayList<String> mPermissions = filterDeniedPermissions(permissions);
            if (mPermissions.size() > 0) {
                // 有未申请的权限，先申请
                requestPermissionsInternal(mPermissions.toArray(new String[mPermissions.size()]));
            } else {
                // 所有权限均已被允许
                if (permissionCallback != null) {
                    permissionCallback.onGranted();
                }
            }
        } else { // Android M以下的版本不用动态申请权限，直接回调允许
            if (permissionCallback != null) {
                permissionCallback.onGranted();
            }
        }
    }

    private void requestPermissionsInternal(String[] permissions) {
        // If even one permission needs a rationale, the whole array waits behind the explanation
        // dialog before the system request.
        if (shouldShowRationale(permissions)) {
            showPermissionRationale(permissions);
        } else {
            ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
        }
    }

    // 显示权限说明对话框
    private void showPermissionRationale(final String[] permissions) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be dismissed by Back, so the user must choose; Cancel finishes the
        // activity only when finishOnCancel is set, and no callback fires on that path.
        builder.setTitle("提示").setMessage("为了应用可以正常使用，请您点击确认申请权限。").setPositiveButton("确认",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(BaseActivity.this, permissions,
                                PERMISSION_REQUEST_CODE);
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (finishOnCancel) {
                    finish();
                }
            }
        }).setCancelable(false).show();
    }

    // 过滤出列表中未被允许的权限
    private ArrayList<String> filterDeniedPermissions(ArrayList<String> permissions) {
        ArrayList<String> m = new ArrayList<String>();

        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                m.add(permission);
            }
        }
        return m;
    }

    private boolean shouldShowRationale(String[] permissions) {
        for (String p : permissions) {
            // The platform returns true for a permission the user has refused before without
            // choosing not to be asked again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, p)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (permissions != null) {
                ArrayList<String> permissionArrayList = new ArrayList<String>();

                // Re-checks each permission's current state instead of reading grantResults.
                for (String permission : permissions) {
                    if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                        permissionArrayList.add(permission);
                    }
                }
                // For example, a refused CAMERA is in BASE_PERMISSIONS and takes the denied
                // branch, while a refused permission outside the list leaves deniedList empty and
                // calls onGranted.
                ArrayList<String> deniedList = intersect(BASE_PERMISSIONS, permissionArrayList);
                // intersect never returns null, so in practice only the size test decides here.
                if (deniedList == null || deniedList.size() <= 0) {
                    // 如果用户同意了所有权限
                    if (permissionCallback != null) {
                        permissionCallback.onGranted();
                    }
                } else {
                    // 如果用户拒绝了权限申请
                    if (finishOnCancel) {
                        // With finishOnCancel set, onDenied is not called; the settings dialog's
                        // Cancel button restarts the app instead.
                        showPermissionSettingsDialog();
                    }
                    else {
                        showPermissionSettingsDialog();
                        // onDenied fires right away, while the settings dialog is still open and
                        // before the user chooses anything.
                        if (permissionCallback != null) {
                            permissionCallback.onDenied();
                        }
                    }
                }
            }
        }
    }

    // 判断是否所有权限均被允许
    private boolean allGranted(int[] grantResults) {
        for (int i : grantResults) {
            if (i != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    // 获取两个list的交集
    private ArrayList<String> intersect(ArrayList<String> a, ArrayList<String> b) {
        // Keeps the order of list a and returns an empty list when either input is null or empty.
        ArrayList<String> m = new ArrayList<>();

        if (a == null || a.size() <= 0 || b == null || b.size() <= 0) {
            return m;
        }

        for (String aa : a) {
            if (b.contains(aa)) {
                m.add(aa);
            }
        }

        return m;
    }

    private void showPermissionSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Line breaks come from the br tags, because HTML rendering treats the literal newlines as
        // plain whitespace.
        builder.setTitle("提示").setMessage(Html.fromHtml(
                "当前应用缺少必要权限。<br>\n" +
                        "请点击\"设置\"-\"权限\"-打开所需权限。<br>\n" +
                        "\n" +
                        "最后点击两次后退按钮，即可返回。"))
                .setPositiveButton("去设置",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Opens this app's system settings page with SETTINGS_REQUEST_CODE
                                // as the request code.
                                PermissionUtil.startCurrentAppSettingsForResult(
                                        BaseActivity.this,
                                        SETTINGS_REQUEST_CODE);
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (finishOnCancel) {
                    // Cancel only restarts the app when the request was made with finishOnCancel;
                    // otherwise it just closes the dialog.
                    PermissionUtil.restartApp(BaseActivity.this);
                }
            }
        }).setCancelable(false).show();

    }

    /**
     * Built on the first showHelpDialog call and reused afterwards, so the message and buttons are
     * fixed after the first call.
     */
    private AlertDialog.Builder helpDialogBuilder;
    private AlertDialog helpDialog;

    public void showHelpDialog() {
        if (helpDialogBuilder == null) {
            helpDialogBuilder = new AlertDialog.Builder(this);
            helpDialogBuilder.setTitle("帮助");
            // The carriage returns render as whitespace; the visible breaks come from the br tags.
            helpDialogBuilder.setMessage(Html.fromHtml("当前应用缺少必要权限。<br>\r请点击\"设置\"-\"权限\"-打开所需权限。<br>"
                    + "\r\r最后点击两次后退按钮，即可返回。"));
            helpDialogBuilder.setPositiveButton("设置", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // helpDialog is assigned before the dialog is shown, so it is set by the time
                    // any button can be clicked.
                    helpDialog.dismiss();
                    openAppSettings();
                }
            });
            helpDialogBuilder.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    helpDialog.dismiss();
                }
            });
            helpDialog = helpDialogBuilder.create();
            helpDialog.show();
        } else {
            helpDialog.show();
        }
    }

    public void openAppSettings() {
        try {
            // The catch covers devices with no activity for the settings intent; the error is
            // printed and the call returns quietly.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
