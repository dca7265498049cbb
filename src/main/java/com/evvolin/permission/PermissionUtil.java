/*
 * Holds the runtime permission lists and two helpers for when a permission is refused: one opens
 * this app's settings page for a result, the other restarts the app from its launcher activity.
 */
package com.evvolin.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Runtime permission lists and the settings/restart steps used when a permission is refused.
 */
public class PermissionUtil {
    /**
     * Public static mutable lists shared by all callers, so a change made by one caller is seen by
     * every other.
     */
    public static final ArrayList<String> storagePermissions = new ArrayList<>(Arrays.asList(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE));
    /**
     * Includes WRITE_EXTERNAL_STORAGE alongside CAMERA, so a camera request also asks for storage
     * write.
     */
    public static final ArrayList<String> cameraPermissions = new ArrayList<>(Arrays.asList(
            Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE));
    /** 友盟分享所需权限 */
    public static final ArrayList<String> allPermissions = new ArrayList<>(Arrays.asList(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE, Manifest.permission.READ_LOGS,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.SET_DEBUG_APP, Manifest.permission.SYSTEM_ALERT_WINDOW, Manifest.permission.GET_ACCOUNTS));

    /**
     * The settings screen's return arrives in the activity's onActivityResult with requestCode,
     * where the caller can check the permission again.
     */
    public static void startCurrentAppSettingsForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // ACTION_APPLICATION_DETAILS_SETTINGS needs a package: URI to know which app's page to
        // open.
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, requestCode);
    }

    public static void restartApp(Activity activity) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        // NEW_TASK with CLEAR_TASK drops the existing task, so the launcher activity starts fresh
        // instead of on top of the old stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        // Finishing after starting the new task leaves the calling activity off the back stack.
        activity.finish();
    }
}
