package com.evvolin.activity.success;

/** Shown after a lead-investor application was sent; then it closes. */
public class LeadApplySuccessActivity extends SuccessActivity {

    @Override
    protected String[] texts() {
        return new String[]{"申请成为领投人", "申请已提交，请等待审核", "自动跳转，"};
    }
}
