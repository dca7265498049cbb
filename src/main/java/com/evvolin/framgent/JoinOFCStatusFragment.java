/*
 * Shows the status message held by the host JoinOFCActivity. onCreateView inflates the layout,
 * binds the views and then copies the text once, so later changes to the host's field are not
 * shown.
 */
package com.evvolin.framgent;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.activity.JoinOFCActivity;

public class JoinOFCStatusFragment extends Fragment {

    private ImageView statusImage;
    private TextView statusText;

    private String tag = "JoinOFCStatusFragment";


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fra_join_ofc_status_layout, container, false);
        bindViews(view);
        showStatus();
        return view;
    }

    private void bindViews(View view) {
        statusImage = (ImageView) view.findViewById(R.id.fra_join_ofc_status_iv);
        statusText = (TextView) view.findViewById(R.id.fra_join_ofc_status_tv);
    }


    private void showStatus() {
        // Casts the host to JoinOFCActivity, so this fragment works only inside that activity.
        statusText.setText(((JoinOFCActivity)getActivity()).statusMessage);
    }

}
