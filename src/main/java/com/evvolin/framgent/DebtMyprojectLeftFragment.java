/*
 * Shows the exchange details of one investment or debt transfer and lets the user submit its
 * exchange. When the view is created, the fragment reads the project type, investment id and
 * source category from the hosting DebtMyprojectActivity, binds the views, and starts a background
 * thread that fetches the details. The JSON result is wrapped in an ApiResponse and posted to
 * detailHandler, which fills the fields and views. The exchange button starts a second thread,
 * whose result goes through successHandler either to the success page or to the shared error
 * handling in BaseFragment. The exchange amount stored while filling the details is the value that
 * a later submission sends.
 */
package com.evvolin.framgent;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvolin.R;
import com.evvolin.activity.AboutEvvolinActivity;
import com.evvolin.activity.DebtMyprojectActivity;
import com.evvolin.activity.DebtSuccessActivity;
import com.evvolin.api.InvestApi;
import com.evvolin.base.BaseFragment;
import com.evvolin.model.ApiResponse;
import com.evvolin.util.StringUtils;
import com.evvolin.util.AppUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class DebtMyprojectLeftFragment extends BaseFragment implements
        View.OnClickListener {
    /**
     * These TextViews are filled by fillDetail. Only exchangeButton and ruleView have click
     * listeners, and onClick tells them apart by view id.
     */
    private TextView exchangeButton, nameView, amountView, exchangeAmountView,
            debtConvertView, debtConvertRateView, originalDebtConvertView,
            originalDebtConvertRateView, debtIncomeView, noExchangeAmountView,
            rateView, remainDurationView, remainInterestView,
            exchangeWayView, valueDateView, exchangeFeeView,
            debtCancelFeeView, ruleView;
    /**
     * originalHideLayout and convertHideLayout are shown or hidden by fillDetail, depending on
     * whether both values of their price and rate pair are non-empty.
     */
    private LinearLayout originalHideLayout, convertHideLayout,
            remainInterestLayout;
    /**
     * Log tag used when printing the raw JSON of each response.
     */
    private String tag = "DebtMyprojectLeftFragment";
    private int projectType; // 为1时规则页定位到index 2

    /**
     * Raw strings taken from result_object. Of these, only exchangeAmount is read again after
     * fillDetail, by submitExchange.
     */
    private String projectName, // 项目名称
            amount, // 金额（元）
            exchangeAmount, // 兑换金额（元）
            originalDebtConvert, // 原项目转让价格（元）
            originalDebtConvertRate, // 原年利率
            debtConvert, // 转让价格（元）
            debtConvertRate, // 年利率
            debtIncome, // 债转收益（元）
            noExchangeAmount, // 不可兑换资产（元）
            rate, // 年利率
            remainDuration, // 剩余期限
            remainInterest, // 剩余利息
            exchangeFee, // 兑换手续费费率
            valueDate, // 收益起始时间
            exchangeWay, // 兑换方式
            debtCancelFee; // 债转取消手续费

    /**
     * investId is sent with both requests. category decides whether the "project" or the "debt"
     * endpoints are called.
     */
    private String investId, category;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fra_debt_myproject_left_layout,
                container, false);
        // These casts require DebtMyprojectActivity as the host; any other host throws
        // ClassCastException. The values must be read before setListenersAndLoad, because
        // requestDetail uses investId and category.
        projectType = ((DebtMyprojectActivity) getActivity()).projectType;
        investId = ((DebtMyprojectActivity) getActivity()).investId;
        category = ((DebtMyprojectActivity) getActivity()).source;
        // bindViews has to run first, since setListenersAndLoad attaches listeners to views it
        // looks up.
        bindViews(view);
        setListenersAndLoad();
        return view;
    }

    private void setListenersAndLoad() {
        exchangeButton.setOnClickListener(this);
        ruleView.setOnClickListener(this);
        // The request is started each time the view is created, so a recreated view fetches the
        // details again.
        requestDetail();
    }

    private void requestDetail() {
        // Copied into a final local so the anonymous Runnable can capture it.
        final String projectId = investId;

        // The network call runs off the calling thread. Views are only touched later, when
        // detailHandler handles the posted message.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject object = null;

                try {
                    // category must be non-null because equals is called on it. The value
                    // "project" calls fetchProjectExchange and "debt" calls fetchDebtExchange.
                    if (category.equals("project")) {
                        object = new JSONObject(
                                InvestApi.fetchProjectExchange(projectId));
                    }
                    if (category.equals("debt")) {
                        object = new JSONObject(
                                InvestApi.fetchDebtExchange(projectId));
                    }
                    Log.e(tag, object.toString());
                    Message message = new Message();
                    // On STATUS_OK the result_object is carried as data. Otherwise result_message
                    // is read with getString, so a missing key throws JSONException and no message
                    // is posted.
                    if (object.getInt("result_code") == AppUtils.STATUS_OK) {
                        message.obj = new ApiResponse(
                                object.getInt("result_code"),
                                object.getJSONObject("result_object"));
                    } else {
                        message.obj = new ApiResponse(
                                object.getInt("result_code"),
                                object.getString("result_message"));
                    }
                    // detailHandler receives the ApiResponse and runs fillDetail on the thread of
                    // the looper it was created with.
                    detailHandler.sendMessage(message);

                } catch (IOException e) {
                    // When the request or parsing fails, nothing is posted and the views keep
                    // their layout defaults.
                    DebtMyprojectLeftFragment.this.hideLoading();
                    e.printStackTrace();
                } catch (JSONException e) {
                    DebtMyprojectLeftFragment.this.hideLoading();
                    e.printStackTrace();
                }

            }
        }).start();
    }

    /**
     * Created in a field initializer, so this handler is bound to the looper of the thread that
     * constructs the fragment.
     */
    private Handler detailHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ApiResponse response = (ApiResponse) msg.obj;
            try {
                // If a key is missing, fillDetail stops at that getString. Fields read before it
                // keep their new values, but no view changes, because every setText comes after
                // all the reads.
                fillDetail(response);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    private void fillDetail(ApiResponse response) throws JSONException {
        // Outcomes are checked in order: STATUS_OK fills the screen; code 1 shows the message and
        // closes the host activity; any other code goes to handleResponse.
        if (response.getCode() == AppUtils.STATUS_OK) {
            // getString throws JSONException when the key is absent, so every key read here must
            // be present in result_object.
            projectName = response.getData().getString("project_name");
            amount = response.getData().getString("amount");
            exchangeAmount = response.getData().getString("exchange_amount");

            originalDebtConvert = response.getData().getString(
                    "original_debt_convert");
            originalDebtConvertRate = response.getData().getString(
                    "original_debt_convertrate");
            debtConvert = response.getData().getString("debt_convert");
            debtConvertRate = response.getData().getString("debt_convertrate");

            debtIncome = response.getData().getString("debt_income");
            noExchangeAmount = response.getData().getString("no_exchange_amount");
            rate = response.getData().getString("rate");
            remainDuration = response.getData().getString("remain_duration");
            remainInterest = response.getData().getString("remain_interest");
            exchangeFee = response.getData().getString("exchange_fee");
            valueDate = response.getData().getString("value_date");
            exchangeWay = response.getData().getString("exchange_way");
            debtCancelFee = response.getData().getString("debt_cancel_fee");

            nameView.setText(projectName);
            amountView.setText(amount + "元");
            exchangeAmountView.setText(exchangeAmount + "元");

            // For example, original_debt_convert "1000.00" with an empty original_debt_convertrate
            // hides the layout. With both values set, the layout shows "1000.00元" and the rate.
            if (StringUtils.isEmpty(originalDebtConvert)
                    || StringUtils.isEmpty(originalDebtConvertRate)) {
                // 隐藏
                originalHideLayout.setVisibility(View.GONE);
            } else {
                // 不隐藏
                originalDebtConvertView.setText(originalDebtConvert + "元");
                originalDebtConvertRateView.setText(originalDebtConvertRate);
                originalHideLayout.setVisibility(View.VISIBLE);
            }
            // Same rule for the current transfer price and its rate.
            if (StringUtils.isEmpty(debtConvert) || StringUtils.isEmpty(debtConvertRate)) {
                convertHideLayout.setVisibility(View.GONE);
            } else {
                debtConvertView.setText(debtConvert + "元");
                debtConvertRateView.setText(debtConvertRate);
                convertHideLayout.setVisibility(View.VISIBLE);
            }

            // Money values get the "元" suffix. Rate, duration, fee, date, way and cancel fee are
            // shown exactly as received.
            debtIncomeView.setText(debtIncome + "元");
            noExchangeAmountView.setText(noExchangeAmount + "元");
            rateView.setText(rate);
            remainDurationView.setText(remainDuration);
            remainInterestView.setText(remainInterest + "元");
            exchangeFeeView.setText(exchangeFee);
            valueDateView.setText(valueDate);
            exchangeWayView.setText(exchangeWay);
            debtCancelFeeView.setText(debtCancelFee);
        } else if (response.getCode() == 1) {
            // The response can arrive after the fragment has been detached. In that case there is
            // no activity to show the toast on or to finish.
            if (getActivity() == null) {
                return;
            }
            Toast.makeText(getActivity(), response.getMessage(),
                    Toast.LENGTH_SHORT).show();
            getActivity().finish();
        } else {
            handleResponse(response);
        }
    }

    /**
     * Sends the exchange request for the current item on a background thread and hands the outcome
     * to successHandler.
     */
    private void submitExchange() {
        final String projectId = investId;
        // The amount sent is the exchangeable amount read by fillDetail, without the "元"
        // suffix shown in the view. Before the details load, nothing is submitted.
        if (exchangeAmount == null) {
            return;
        }
        final String amount = exchangeAmount;

        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject object = null;
                try {
                    if (category.equals("project")) {
                        object = new JSONObject(InvestApi.exchangeProject(projectId, amount, "",""));
                    }
                    if (category.equals("debt")) {
                        object = new JSONObject(InvestApi.exchangeDebt(projectId, amount, "",""));
                    }
                    Log.e(tag, object.toString());
                    Message message = new Message();
                    // Here result_message is read with optString, so a response without it gives
                    // an empty message. Only a missing result_code or a failed request keeps
                    // successHandler from being called.
                    message.obj = new ApiResponse(object.getInt("result_code"),
                            object.optString("result_message"));
                    successHandler.sendMessage(message);

                } catch (IOException e) {
                    DebtMyprojectLeftFragment.this.hideLoading();
                    e.printStackTrace();
                } catch (JSONException e) {
                    DebtMyprojectLeftFragment.this.hideLoading();
                    e.printStackTrace();
                }

            }
        }).start();

    }

    private void openSuccessPage(ApiResponse response) {
        // Only code 0 opens DebtSuccessActivity, with category under "sourse" and the server
        // message under "show". The host activity is then finished, so going back skips this
        // screen.
        if (0 == response.getCode()) {

            Intent i = new Intent(getActivity(), DebtSuccessActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("sourse", category);
            bundle.putString("show", response.getMessage());
            i.putExtras(bundle);
            startActivity(i);
            getActivity().finish();
        } else {
            handleResponse(response);
        }
    }

    /**
     * Also bound to the constructing thread's looper. It passes each exchange result straight to
     * openSuccessPage.
     */
    private Handler successHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ApiResponse response = (ApiResponse) msg.obj;
            openSuccessPage(response);
        }
    };

    @Override
    public void onClick(View v) {
        Intent i;
        switch (v.getId()) {
            case R.id.fra_debt_myproject_tvbtn:
                // A tap submits only when isFastClick(9) returns false. Each accepted tap starts a
                // separate request thread.
                if (!StringUtils.isFastClick(9)) {
                    submitExchange();
                }
                break;
            case R.id.fra_debt_myproject_rule:
                i = new Intent(getActivity(), AboutEvvolinActivity.class);
                Bundle bundle = new Bundle();
                // The rule page gets index 2 (project rules) when projectType is 1, otherwise
                // index 3 (transfer rules).
                bundle.putInt("index", projectType == 1 ? 2 : 3);
                i.putExtras(bundle);
                startActivity(i);
                break;
        }
    }

    /**
     * Looks up every view by id from the inflated layout. The casts require the layout to declare
     * each id as a TextView or LinearLayout, or a subclass of them.
     */
    private void bindViews(View view) {
        exchangeButton = (TextView) view
                .findViewById(R.id.fra_debt_myproject_tvbtn);

        nameView = (TextView) view.findViewById(R.id.fra_debt_myproject_name);
        amountView = (TextView) view
                .findViewById(R.id.fra_debt_myproject_amount);
        exchangeAmountView = (TextView) view
                .findViewById(R.id.fra_debt_myproject_exchange_amount);
        debtConvertView = (TextView) view
                .findViewById(R.id.fra_debt_myproject_debt_convert);
        debtConvertRateView = (TextView) view
                .findViewById(R.id.fra_debt_myproject_debt_convertrate);
        originalDebtConvertView = (TextView) view
                .findViewById(R.id.fra_debt_myproject_original_debt_convert);
        originalDebtConvertRateView = (TextView) view
                .findViewById(R.id.fra_debt_myproject_original_debt_convertrate);
        debtIncomeView = (TextView) view
                .findViewById(R.id.fra_debt_myproject_debt_income);
        noExchangeAmountView = (TextView) view
                .findViewById(R.id.fra_debt_myproject_no_exchange_amount);
        rateView = (TextView) view.findViewById(R.id.fra_debt_myproject_rate);
        remainDurationView = (TextView) view
                .findViewById(R.id.fra_debt_myproject_remain_duration);
        remainInterestView = (TextView) view
                .findViewById(R.id.fra_debt_myproject_remain_interest);
        exchangeWayView = (TextView) view
                .findViewById(R.id.fra_debt_myproject_exchange_way);
        valueDateView = (TextView) view
                .findViewById(R.id.fra_debt_myproject_value_date);
        exchangeFeeView = (TextView) view
                .findViewById(R.id.fra_debt_myproject_exchange_fee);
        debtCancelFeeView = (TextView) view
                .findViewById(R.id.fra_debt_myproject_debt_cancel_fee);
        ruleView = (TextView) view.findViewById(R.id.fra_debt_myproject_rule);

        originalHideLayout = (LinearLayout) view
                .findViewById(R.id.fra_debt_myproject_original_hide);
        convertHideLayout = (LinearLayout) view
                .findViewById(R.id.fra_debt_myproject_convert_hide);
        remainInterestLayout = (LinearLayout) view
                .findViewById(R.id.fra_debt_myproject_remain_interest_ll);
    }

}
