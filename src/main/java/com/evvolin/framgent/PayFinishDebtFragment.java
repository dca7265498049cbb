/*
 * Shows a sixty-second countdown after a payment, then opens MyDebtInformationActivity for the
 * host's investId and closes the host. startTimer starts a PayTimer whose onTick rewrites the
 * countdown text and whose onFinish makes the jump. The jump link cancels the timer and calls
 * onFinish at once. The host must be a PayFinishActivity whose investId holds integer text.
 */
package com.evvolin.framgent;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.activity.MyDebtInformationActivity;
import com.evvolin.activity.PayFinishActivity;
import com.evvolin.util.CountDownTimerBase;

public class PayFinishDebtFragment extends Fragment {
    private TextView timerView;
    private TextView jumpView;
    /**
     * Static, so it is shared by every instance, and each startTimer call replaces it with a new
     * timer.
     */
    private static PayTimer timer;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fra_pay_finish_debt_layout, container, false);
        initViews(view);
        startTimer();
        return view;
    }

    private void initViews(View view) {
        timerView = (TextView) view.findViewById(R.id.fra_pay_finish_debt_timer);
        jumpView = (TextView) view.findViewById(R.id.fra_pay_finish_debt_jump);
    }

    private void startTimer() {
        // 60 * 1000 = 60000 ms in total, with a tick requested every 1000 ms.
        timer = new PayTimer(60 * 1000, 1000);
        timer.start();
        jumpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops the countdown and runs the finish step immediately.
                timer.cancel();
                timer.onFinish();
            }
        });
    }

    /**
     * An inner class so that it can reach getActivity, timerView and the fragment's timer.
     */
    class PayTimer extends CountDownTimerBase {

        public PayTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // The fragment has been detached: stop counting
            if (getActivity() == null) {
                timer.cancel();
            } else {
                // Integer division rounds down, so 59400 ms left is shown as 59.
                timerView.setText("（" + millisUntilFinished / 1000 + "秒后自动跳转到我的账户，");
            }
        }

        @Override
        public void onFinish() {
            // A detached fragment has no activity to start from, so the finish step does nothing.
            if (getActivity() == null) {
                return;
            }
            Intent intent = new Intent(getActivity(), MyDebtInformationActivity.class);
            Bundle bundle = new Bundle();
            // Integer.parseInt throws NumberFormatException unless investId is integer text, and
            // the cast requires a PayFinishActivity host.
            bundle.putInt("invest_id", Integer.parseInt(((PayFinishActivity) getActivity()).investId));
            intent.putExtras(bundle);
            startActivity(intent);
            // Finishing the host keeps Back from returning to the countdown screen.
            getActivity().finish();
        }

    }

}
