/*
 * Shows an account menu of five rows: three open MyProjectsActivity, MyDebtsActivity or
 * MyProjectsRepaymentActivity when tapped, and two are hidden. onCreateView finds each row and its
 * label, sets the label texts and click listeners, and shows or hides an extra label according to
 * the host's kllFlag. The host must be AccountListActivity, because initViews casts getActivity()
 * to it.
 */
package com.evvolin.framgent;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.activity.AccountListActivity;
import com.evvolin.activity.MyDebtsActivity;
import com.evvolin.activity.MyProjectsActivity;
import com.evvolin.activity.MyProjectsRepaymentActivity;

public class MyInvestFragment extends Fragment implements View.OnClickListener {

    private RelativeLayout myProjectsLayout;
    private RelativeLayout myDebtsLayout;
    private RelativeLayout projectsRepaymentLayout;
    private RelativeLayout recommendFriendLayout;
    private RelativeLayout myBagsLayout;

    private TextView myProjectsText;
    private TextView myDebtsText;
    private TextView projectsRepaymentText;
    private TextView recommendFriendText;
    private TextView myBagsText;

    private TextView kllText;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fra_my_invest_layout, container, false);

        initViews(rootView);
        setupItems();

        return rootView;
    }

    private void initViews(View rootView){
        myProjectsLayout = (RelativeLayout) rootView.findViewById(R.id.fra_my_invest_myprojects_rl);
        myDebtsLayout = (RelativeLayout) rootView.findViewById(R.id.fra_my_invest_mydebts_rl);
        projectsRepaymentLayout = (RelativeLayout) rootView.findViewById(R.id.fra_my_invest_projectsrepayment_rl);
        recommendFriendLayout = (RelativeLayout) rootView.findViewById(R.id.fra_my_invest_recommendfriend_rl);
        myBagsLayout = (RelativeLayout) rootView.findViewById(R.id.fra_my_invest_mybags_rl);

        // Every row layout contains a view with the same item_account_list_tv id, so each label is
        // found by searching inside its own row rather than from the root.
        myProjectsText = (TextView) myProjectsLayout.findViewById(R.id.item_account_list_tv);
        myDebtsText = (TextView) myDebtsLayout.findViewById(R.id.item_account_list_tv);
        projectsRepaymentText = (TextView) projectsRepaymentLayout.findViewById(R.id.item_account_list_tv);
        recommendFriendText = (TextView) recommendFriendLayout.findViewById(R.id.item_account_list_tv);
        myBagsText = (TextView) myBagsLayout.findViewById(R.id.item_account_list_tv);

        kllText = (TextView) rootView.findViewById(R.id.fra_my_invest_kll);

        // Runs during onCreateView, when getActivity() already returns the host. A kllFlag of 0
        // hides the label and any other value shows it.
        updateKllVisibility();
    }

    private void setupItems(){
        myProjectsText.setText("我的项目");
        myDebtsText.setText("我的转让");
        projectsRepaymentText.setText("项目还款");
        recommendFriendText.setText("推荐好友");
        myBagsText.setText("我的红包");

        myProjectsLayout.setOnClickListener(this);
        myDebtsLayout.setOnClickListener(this);
        projectsRepaymentLayout.setOnClickListener(this);
        // The recommend and bags rows are hidden and get no click listener, so onClick never sees
        // their ids.
        recommendFriendLayout.setVisibility(View.GONE);
        myBagsLayout.setVisibility(View.GONE);
    }

    private void updateKllVisibility(){
        if(((AccountListActivity) getActivity()).kllFlag == 0){
            kllText.setVisibility(View.GONE);
        }else {
            kllText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Branches on the clicked view's id. Only the three rows registered in setupItems reach
        // here, and the default branch ignores anything else.
        switch (v.getId()){
            case R.id.fra_my_invest_myprojects_rl:
                Intent intentProjects = new Intent(getActivity(), MyProjectsActivity.class);
                startActivity(intentProjects);
                break;
            case R.id.fra_my_invest_mydebts_rl:
                Intent intentDebts = new Intent(getActivity(), MyDebtsActivity.class);
                startActivity(intentDebts);
                break;
            case R.id.fra_my_invest_projectsrepayment_rl:
                Intent intentRepayment = new Intent(getActivity(), MyProjectsRepaymentActivity.class);
                startActivity(intentRepayment);
                break;
            default:
                break;
        }
    }
}
