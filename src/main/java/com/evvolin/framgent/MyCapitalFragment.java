/*
 * Shows the capital tab as eight tappable rows and turns each tap into an activity launch.
 * onCreateView inflates the layout, bindViews looks up every row and its label, and initViews
 * writes the labels and registers this fragment as the one click listener. initViews depends on
 * bindViews having run first, since until then every field is null. onClick tells the rows apart
 * by view id: seven rows open MyCapitalActivity with an integer "index" extra, and the coupon row
 * opens MyCapitalCouponActivity with no extras.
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
import com.evvolin.activity.MyCapitalActivity;
import com.evvolin.activity.MyCapitalCouponActivity;

/**
 * Description：Tab我的账号&我要充值&资金流水&优惠券&充值卡
 */
public class MyCapitalFragment extends Fragment implements View.OnClickListener {

    /**
     * Label views, one per row; each is the item_account_list_tv child of the RelativeLayout with
     * the matching name below.
     */
    private TextView dailyEarningsText;
    private TextView rechargeText;
    private TextView rechargeCardText;
    private TextView couponText;
    private TextView rechargeRecordsText;
    private TextView withdrawText;
    private TextView withdrawRecordsText;
    private TextView fundRunningWaterText;
    /**
     * Row containers; each one is both the click target and the scope used to find its label.
     */
    private RelativeLayout dailyEarningsLayout;
    private RelativeLayout rechargeLayout;
    private RelativeLayout rechargeCardLayout;
    private RelativeLayout couponLayout;
    private RelativeLayout rechargeRecordsLayout;
    private RelativeLayout withdrawLayout;
    private RelativeLayout withdrawRecordsLayout;
    private RelativeLayout fundRunningWaterLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View view = inflater.inflate(R.layout.fra_my_capital_layout, container, false);
        bindViews(view);
        initViews();
        return view;
    }

    private void bindViews(View v) {
        dailyEarningsLayout = (RelativeLayout) v.findViewById(R.id.fra_my_capital_dailyearings_rl);
        rechargeLayout = (RelativeLayout) v.findViewById(R.id.fra_my_capital_recharge_rl);
        rechargeCardLayout = (RelativeLayout) v.findViewById(R.id.fra_my_capital_rechargecard_rl);
        couponLayout = (RelativeLayout) v.findViewById(R.id.fra_my_capital_coupon_rl);
        rechargeRecordsLayout = (RelativeLayout) v.findViewById(R.id.fra_my_capital_rechargerecords_rl);
        withdrawLayout = (RelativeLayout) v.findViewById(R.id.fra_my_capital_withdraw_rl);
        withdrawRecordsLayout = (RelativeLayout) v.findViewById(R.id.fra_my_capital_withdrawrecords_rl);
        fundRunningWaterLayout = (RelativeLayout) v.findViewById(R.id.fra_my_capital_fundrunningwater_rl);
        // Every row has a child with the same id, item_account_list_tv, so each label is looked up
        // inside its own row. A lookup on the whole view v would return only the first match, and
        // all eight fields would point at one TextView.
        dailyEarningsText = (TextView) dailyEarningsLayout.findViewById(R.id.item_account_list_tv);
        rechargeText = (TextView) rechargeLayout.findViewById(R.id.item_account_list_tv);
        rechargeCardText = (TextView) rechargeCardLayout.findViewById(R.id.item_account_list_tv);
        couponText = (TextView) couponLayout.findViewById(R.id.item_account_list_tv);
        rechargeRecordsText = (TextView) rechargeRecordsLayout.findViewById(R.id.item_account_list_tv);
        withdrawText = (TextView) withdrawLayout.findViewById(R.id.item_account_list_tv);
        withdrawRecordsText = (TextView) withdrawRecordsLayout.findViewById(R.id.item_account_list_tv);
        fundRunningWaterText = (TextView) fundRunningWaterLayout.findViewById(R.id.item_account_list_tv);
    }

    private void initViews() {
        dailyEarningsText.setText("每日收益");
        rechargeText.setText("我要充值");
        rechargeCardText.setText("丰禾充值卡");
        couponText.setText("优惠券");
        rechargeRecordsText.setText("充值记录");
        withdrawText.setText("我要提现");
        withdrawRecordsText.setText("提现记录");
        fundRunningWaterText.setText("资金流水");

        // All eight rows share this single listener, so onClick has to branch on the clicked
        // view's id.
        dailyEarningsLayout.setOnClickListener(this);
        rechargeLayout.setOnClickListener(this);
        rechargeCardLayout.setOnClickListener(this);
        couponLayout.setOnClickListener(this);
        rechargeRecordsLayout.setOnClickListener(this);
        withdrawLayout.setOnClickListener(this);
        withdrawRecordsLayout.setOnClickListener(this);
        fundRunningWaterLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The intent and bundle are built before the switch and reused by the seven
        // MyCapitalActivity cases; the coupon case ignores them and builds its own intent.
        Intent intent = new Intent(getActivity(), MyCapitalActivity.class);
        Bundle bundle = new Bundle();
        // An id that matches no case falls through the switch, and nothing is started.
        switch (v.getId()) {
            // Index values follow row order but skip the coupon row: daily earnings 0, recharge 1,
            // recharge card 2, recharge records 3, withdraw 4, withdraw records 5, fund running
            // water 6. Changing a number changes what MyCapitalActivity receives for that row.
            case R.id.fra_my_capital_dailyearings_rl:
                bundle.putInt("index", 0);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.fra_my_capital_recharge_rl:
                bundle.putInt("index", 1);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.fra_my_capital_rechargecard_rl:
                bundle.putInt("index", 2);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            // The coupon row goes to a separate activity and carries no index.
            case R.id.fra_my_capital_coupon_rl:
                startActivity(new Intent(getActivity(), MyCapitalCouponActivity.class));
                break;
            case R.id.fra_my_capital_rechargerecords_rl:
                bundle.putInt("index", 3);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.fra_my_capital_withdraw_rl:
                bundle.putInt("index", 4);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.fra_my_capital_withdrawrecords_rl:
                bundle.putInt("index", 5);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.fra_my_capital_fundrunningwater_rl:
                bundle.putInt("index", 6);
                intent.putExtras(bundle);
                startActivity(intent);
                break;

        }
    }
}
