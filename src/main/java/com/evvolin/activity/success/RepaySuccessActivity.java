package com.evvolin.activity.success;

/** Shown after a repayment; then back to the repay list, which reloads on resume. */
public class RepaySuccessActivity extends SuccessActivity {

    @Override
    protected String[] texts() {
        return new String[]{"我要还款", "还款成功", "自动跳转，"};
    }
}
