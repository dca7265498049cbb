/*
 * Offers two actions. One text button opens MymeansAuthPhotoActivity on top of the current
 * activity, and the other opens the call dialog from AppUtils.showCallDialog.
 */
package com.evvolin.framgent;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.activity.MymeansAuthPhotoActivity;
import com.evvolin.base.BaseFragment;
import com.evvolin.util.AppUtils;

public class MymeansAuthenticationFailureFragment extends BaseFragment implements View.OnClickListener {
    private TextView retryButton, callButton;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fra_mymeans_auth_failure_layout,
                container, false);
        bindViews(contentView);
        setClickListeners();
        return contentView;
    }

    /**
     * 绑定相关的Views
     *
     * @param contentView 当前的顶级视图
     */
    private void bindViews(View contentView) {
        this.retryButton = (TextView) contentView.findViewById(R.id.fra_mymeans_auth_failure_tvbtn);
        this.callButton = (TextView) contentView.findViewById(R.id.fra_mymeans_auth_failure_callphone);
    }

    /**
     * The fragment itself listens to both buttons, and onClick tells them apart by view id.
     */
    private void setClickListeners() {
        this.retryButton.setOnClickListener(this);
        this.callButton.setOnClickListener(this);
    }

    /**
     * A click from any other view id falls through the switch and does nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fra_mymeans_auth_failure_tvbtn:
                startActivity(new Intent(getActivity(), MymeansAuthPhotoActivity.class));
                break;
            case R.id.fra_mymeans_auth_failure_callphone:
                // The call button itself is passed to the dialog helper along with the activity.
                AppUtils.showCallDialog(getActivity(), this.callButton);
                break;
        }
    }
}
