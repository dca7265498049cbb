/*
 * Shows amounts read from fields of the host PaymentDebtActivity and reports a confirm tap to the
 * host. onCreateView finds the views, then bindData fills them once, so later changes to those
 * fields appear only when the view is created again. The host must be a PaymentDebtActivity for
 * bindData and must implement PaymentCallback for onClick.
 */
package com.evvolin.framgent;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.activity.PaymentDebtActivity;
import com.evvolin.util.StringUtils;

public class PayPaymentDebtFragment extends Fragment implements View.OnClickListener {

    private TextView confirmButton, totalBalanceView, balanceView,
            cardAmountView, waitingInvestView, realInvestAmountView, investingAmountView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fra_pay_payment_layout, container, false);

        initViews(view);

        bindData();

        return view;
    }

    private void initViews(View view) {
        confirmButton = (TextView) view.findViewById(R.id.fra_pay_payment_tvbtn);

        totalBalanceView = (TextView) view.findViewById(R.id.fra_pay_payment_totalBalance);

        balanceView = (TextView) view.findViewById(R.id.fra_pay_payment_balance);

        cardAmountView = (TextView) view.findViewById(R.id.fra_pay_payment_card_amount);

        waitingInvestView = (TextView) view.findViewById(R.id.fra_pay_payment_waiting_invest);

        realInvestAmountView = (TextView) view.findViewById(R.id.fra_pay_payment_real_investamount);

        investingAmountView = (TextView) view.findViewById(R.id.fra_pay_payment_investing_amount);
    }

    private void bindData() {

        confirmButton.setOnClickListener(this);

        // amount, realInvestAmount and investingAmount get a "元" suffix; the other three fields
        // are shown as they are.
        totalBalanceView.setText(((PaymentDebtActivity) getActivity()).amount + "元");

        balanceView.setText(((PaymentDebtActivity) getActivity()).withdrawAmount);

        cardAmountView.setText(((PaymentDebtActivity) getActivity()).cardAmount);

        waitingInvestView.setText(((PaymentDebtActivity) getActivity()).bonusAmount);

        realInvestAmountView.setText(((PaymentDebtActivity) getActivity()).realInvestAmount + "元");

        investingAmountView.setText(((PaymentDebtActivity) getActivity()).investingAmount + "元");
    }

    @Override
    public void onClick(View v) {
        // Only the confirm button is registered with this listener, so other ids fall to default
        // and do nothing.
        switch (v.getId()) {
            case R.id.fra_pay_payment_tvbtn:

                // A tap for which StringUtils.isFastClick(7) is true is dropped before it reaches
                // the host.
                if (StringUtils.isFastClick(7)) {
                    return;
                }

                ((PaymentCallback) getActivity()).onPaymentConfirmed();

                break;
            default:
                break;
        }
    }

    /**
     * Implemented by the host; onClick casts to it without a check.
     */
    public interface PaymentCallback {
        void onPaymentConfirmed();
    }
}
