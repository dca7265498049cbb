/*
 * Success screen after a recharge; when the countdown ends or the third line is tapped, onDone
 * opens the capital screen instead of only closing.
 */
package com.evvolin.activity.success;

import android.content.Intent;

import com.evvolin.activity.MyCapitalActivity;

/** Shown after a recharge; then the recharge records (MyCapitalActivity index 3). */
public class RechargeSuccessActicity extends SuccessActivity {

    @Override
    protected String[] texts() {
        return new String[]{"我要充值", "充值成功", "自动跳转到充值记录，"};
    }

    @Override
    protected void onDone() {
        // CLEAR_TOP closes any screens above a MyCapitalActivity already in the task.
        startActivity(new Intent(this, MyCapitalActivity.class).putExtra("index", 3)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }
}
