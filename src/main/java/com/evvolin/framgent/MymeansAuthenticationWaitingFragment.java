/*
 * Offers one button that goes to IndexActivity with index 4 in its extras and then closes the
 * current activity.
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
import com.evvolin.activity.IndexActivity;
import com.evvolin.base.BaseFragment;

public class MymeansAuthenticationWaitingFragment extends BaseFragment implements View.OnClickListener {
    private TextView button;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fra_mymeans_auth_waiting_layout,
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
        this.button = (TextView) contentView.findViewById(R.id.fra_mymeans_auth_waiting_tvbtn);
    }

    private void setClickListeners() {
        this.button.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the one button id is handled; clicks from other views do nothing.
        switch (v.getId()) {
            case R.id.fra_mymeans_auth_waiting_tvbtn:
                Intent intent = new Intent(getActivity(), IndexActivity.class);
                Bundle data = new Bundle();
                data.putInt("index", 4);
                intent.putExtras(data);
                // With FLAG_ACTIVITY_CLEAR_TOP, if IndexActivity is already in the task, the
                // activities above it are removed, so it ends up on top without them.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                getActivity().finish();
                break;
        }
    }
}
