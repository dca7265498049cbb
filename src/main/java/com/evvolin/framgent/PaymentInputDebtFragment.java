/*
 * Shows the same host amounts as the payment page plus the remaining amount, and on confirm opens
 * XwWebActivity for the host's investment. onCreateView finds the views, then bindData fills them
 * once from PaymentDebtActivity fields. onClick filters fast taps and calls openInvestWeb, which
 * reads investId from the host at tap time.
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
import com.evvolin.activity.PaymentDebtActivity;
import com.evvolin.activity.XwWebActivity;
import com.evvolin.base.BaseFragment;
import com.evvolin.util.StringUtils;

public class PaymentInputDebtFragment extends BaseFragment implements View.OnClickListener {
    private String logTag = "PaymentInputDebtFragment";

    private TextView confirmButton, totalBalanceView, balanceView,
            cardAmountView, waitingInvestView, realInvestAmountView,
            investingAmountView, subAmountView;

    private int inputMode;
    private String investIdValue, tokenText, balanceValue,
            totalBalanceValue, cardAmountValue, dateText, payerName, amountText,
            cardNumber, bankName, bankBranch, idNumberText, phoneText,
            refundTimeText, durationText, rateText,
            startDateText, paymentNoteText,
            statusText, remarkText;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fra_input_payment_layout, container, false);

        // The views must be found before bindData sets text on them.
        initViews(view);

        bindData();

        return view;
    }

    private void initViews(View view) {

        confirmButton = (TextView) view.findViewById(R.id.fra_input_payment_tvbtn);

        totalBalanceView = (TextView) view.findViewById(R.id.fra_input_payment_totalBalance);

        balanceView = (TextView) view.findViewById(R.id.fra_input_payment_balance);

        cardAmountView = (TextView) view.findViewById(R.id.fra_input_payment_card_amount);

        waitingInvestView = (TextView) view.findViewById(R.id.fra_input_payment_waiting_invest);

        realInvestAmountView = (TextView) view.findViewById(R.id.fra_input_payment_real_investamount);

        investingAmountView = (TextView) view.findViewById(R.id.fra_input_payment_investing_amount);

        subAmountView = (TextView) view.findViewById(R.id.fra_input_payment_subAmount);
    }

    /**
     * Wires the confirm button and fills the amount views from
     * PaymentDebtActivity, which must be the host.
     */
    private void bindData() {

        confirmButton.setOnClickListener(this);

        // The "元" suffix goes on amount, realInvestAmount and investingAmount only;
        // withdrawAmount, cardAmount, bonusAmount and remainAmount are set as they are.
        totalBalanceView.setText(((PaymentDebtActivity) getActivity()).amount + "元");

        balanceView.setText(((PaymentDebtActivity) getActivity()).withdrawAmount);

        cardAmountView.setText(((PaymentDebtActivity) getActivity()).cardAmount);

        waitingInvestView.setText(((PaymentDebtActivity) getActivity()).bonusAmount);

        realInvestAmountView.setText(((PaymentDebtActivity) getActivity()).realInvestAmount + "元");

        investingAmountView.setText(((PaymentDebtActivity) getActivity()).investingAmount + "元");

        subAmountView.setText(((PaymentDebtActivity) getActivity()).remainAmount);
    }

    /**
     * Builds the intent extras: invest_id from the host PaymentDebtActivity, and an int under
     * "input" set to 4, both passed to XwWebActivity.
     */
    private void openInvestWeb() {

        Intent intent = new Intent(getActivity(), XwWebActivity.class);

        Bundle bundle = new Bundle();
        bundle.putString("invest_id", ((PaymentDebtActivity) getActivity()).investId);
        bundle.putInt("input", 4);
        intent.putExtras(bundle);

        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // This fragment is the listener only for the confirm button, so other ids fall to default
        // and do nothing.
        switch (v.getId()) {
            case R.id.fra_input_payment_tvbtn:
                // Taps for which StringUtils.isFastClick(8) is true are ignored, so a quick second
                // tap does not start the web screen again.
                if (StringUtils.isFastClick(8)) {
                    return;
                }
                openInvestWeb();
                break;
            default:
                break;
        }
    }
}
