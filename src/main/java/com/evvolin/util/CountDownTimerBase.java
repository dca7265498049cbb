/*
 * Abstract base over android.os.CountDownTimer that only passes the total time and tick interval
 * through, leaving onTick and onFinish to subclasses.
 */
package com.evvolin.util;

import android.os.CountDownTimer;

/**
 * 倒计时，同 android.os.CountDownTimer
 */
public abstract class CountDownTimerBase extends CountDownTimer {

	public CountDownTimerBase(long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
	}
}
