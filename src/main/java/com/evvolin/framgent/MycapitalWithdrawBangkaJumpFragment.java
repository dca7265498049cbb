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
import com.evvolin.activity.MymeansBankcardActivity;
import com.evvolin.util.CountDownTimerBase;

/**
 * Counts down five seconds, then opens the bank card screen. Tapping "jump now" jumps at once.
 */
public class MycapitalWithdrawBangkaJumpFragment extends Fragment implements View.OnClickListener{
	private TextView countdownText;
	private TextView jumpNowText;
	private static BangkaCountDown countDownTimer;
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fra_capital_withdraw_bangka_jump_layout, container, false);
		initViews(view);
		startCountDown();
		return view;
	}
	
	private void initViews(View v){
		countdownText = (TextView)v.findViewById(R.id.fra_capital_withdraw_bangka_jump_tv1);
		jumpNowText = (TextView)v.findViewById(R.id.fra_capital_withdraw_bangka_jump_tv2);
	}
	
	private void startCountDown(){
		jumpNowText.setOnClickListener(this);
		// Five seconds in one-second ticks. The countdown shows whole seconds left, so 4999 ms reads as 4.
		countDownTimer = new BangkaCountDown(5 * (1000), 1000);
		countDownTimer.start();
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.fra_capital_withdraw_bangka_jump_tv2){
			// Stops the countdown and calls onFinish to jump without waiting for it.
			countDownTimer.cancel();
			countDownTimer.onFinish();
		}
	}
	
	class BangkaCountDown extends CountDownTimerBase{

		public BangkaCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		@Override
		public void onTick(long millisUntilFinished) {
			// Stops the countdown once the fragment is detached, since its text can no longer be shown.
			if(getActivity() == null){
				cancel();
			}else{
				countdownText.setText(millisUntilFinished / 1000 + "秒后自动跳转到绑定银行卡页面，");
			}
		}
		@Override
		public void onFinish() {
			if(getActivity() == null){
				return;
			}
			Intent intent = new Intent(getActivity(), MymeansBankcardActivity.class);
			// If the bank card screen is already in the task, the activities above it are cleared.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(intent);
	        getActivity().finish();
		}
		
	}
	
}
