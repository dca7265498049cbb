/*
 * Base fragment that hands reply handling and the loading indicator to the host activity when the
 * host is a BaseActivity. It also adapts BaseActivity's permission callback to this fragment-level
 * PermissionCallback.
 */
package com.evvolin.base;

import android.app.Activity;
import android.app.Fragment;

import com.evvolin.model.ApiResponse;

import java.util.ArrayList;

/**
 * Base for the app's fragments. Reply handling and permission requests go through the host
 * BaseActivity.
 */
public class BaseFragment extends Fragment {

    public interface PermissionCallback {
        void onPermissionsGranted();

        void onPermissionsDenied();
    }

    /**
     * Same handling as BaseActivity.handleResponse. Does nothing once the fragment is detached.
     */
    public void handleResponse(ApiResponse apiResponse) {
        // getActivity() is null once the fragment is detached, and instanceof is false for null,
        // so a late call is dropped.
        Activity activity = getActivity();
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).handleResponse(apiResponse);
        }
    }

    public void hideLoading() {
        Activity activity = getActivity();
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).hideLoading();
        }
    }

    /**
     * Unlike the two methods above, this casts without a check, so it needs an attached fragment
     * whose host is a BaseActivity; onGranted and onDenied map one-to-one onto the callback.
     */
    public void checkAndRequestPermissions(ArrayList<String> permissions, boolean finishOnCancel, final PermissionCallback callback) {
        ((BaseActivity) getActivity()).requestPermissions(permissions, finishOnCancel, new BaseActivity.PermissionCallback() {
            @Override
            public void onGranted() {
                callback.onPermissionsGranted();
            }

            @Override
            public void onDenied() {
                callback.onPermissionsDenied();
            }
        });
    }
}
