/*
 * Shows a fixed layout with no data binding or listeners.
 */
package com.evvolin.framgent;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvolin.R;

public class ProjectLeaderFragmentforInvestInformationActivity extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the Fragment framework adds the returned view to the
        // container itself.
        View view =inflater.inflate(R.layout.fra_project_leader_for_act_invest_information_layout, container, false);
        return view;
    }

}
