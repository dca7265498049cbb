/*
 * Tests the rules and refusals of the recharge, withdraw, recharge-card, repay and quick-pay
 * screens by driving real activities under Robolectric with helpers imported from MoneyJobsTest.
 * Each test creates its own user by phone number and balance, starts a screen, then taps or types.
 * It checks the message in the one-button dialog, the next started intent, and whether the
 * server's store records changed. Some tests call XwWebActivity directly with extras to reach the
 * server's own checks without the form's checks. Tests that add projects to the shared
 * server.store do so under its lock, and remove them in a finally block so later tests see the
 * original list.
 */
package com.evvolin;

import static com.evvolin.MoneyJobsTest.assertStarted;
import static com.evvolin.MoneyJobsTest.defaultCardPay;
import static com.evvolin.MoneyJobsTest.dialogText;
import static com.evvolin.MoneyJobsTest.fresh;
import static com.evvolin.MoneyJobsTest.invest;
import static com.evvolin.MoneyJobsTest.nextStarted;
import static com.evvolin.MoneyJobsTest.opened;
import static com.evvolin.MoneyJobsTest.page;
import static com.evvolin.MoneyJobsTest.quickPay;
import static com.evvolin.MoneyJobsTest.row;
import static com.evvolin.MoneyJobsTest.start;
import static com.evvolin.MoneyJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evvolin.activity.BorrowerRepayActivity;
import com.evvolin.activity.BorrowerWaterActivity;
import com.evvolin.activity.IndexActivity;
import com.evvolin.activity.LoginActivity;
import com.evvolin.activity.MyCapitalActivity;
import com.evvolin.activity.MycapitalRechargeBangKaActivity;
import com.evvolin.activity.MycapitalRechargeMorenActivity;
import com.evvolin.activity.MycapitalWithdrawBangkaActivity;
import com.evvolin.activity.MymeansBankcardActivity;
import com.evvolin.activity.PayFinishActivity;
import com.evvolin.activity.WithdrawIdcardActivity;
import com.evvolin.activity.XwWebActivity;
import com.evvolin.api.LoanApi;
import com.evvolin.stub.Store;
import com.evvolin.util.AppUtils;
import com.evvolin.view.LoadingDialog;
import com.evvolin.view.PullListView;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules and refusals the money jobs rest on. */
public class MoneyRulesTest extends AppTestBase {

    /**
     * Taps the positive button of the most recently shown dialog. If no dialog was shown,
     * getLatestDialog returns null and the call throws, so the test fails at this point.
     */
    static void ok() {
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_one_positiveButton).performClick();
    }

    /** Loads a depository page that the stand-in refuses; returns the message the app shows. */
    static String refused(Object... extras) throws Exception {
        start(XwWebActivity.class, extras);
        // The message is read before ok() runs, because ok() taps the dialog's button, which is
        // the step meant to close it.
        String message = dialogText(R.id.dialog_one_message);
        ok();
        return message;
    }

    @Test
    public void rechargeAmountRulesAndTheDepositorysLimit() throws Exception {
        // The balance of 100 is what the next wait looks for as "100.00", so the wait ends only
        // after the screen's info request has answered.
        Store.User u = opened("13900001170", "100");
        MyCapitalActivity a = start(MyCapitalActivity.class, "index", 1);
        View root = a.findViewById(android.R.id.content), button = a.findViewById(R.id.fra_my_capital_recharge_tvbtn);
        waitFor("balances", () -> "100.00".equals(text(root, R.id.fra_my_capital_recharge_withdraw_amount)));
        EditText input = a.findViewById(R.id.fra_mycapital_recharge_input);
        // With the input still empty, this tap must be refused with the empty-amount message
        // before any amount rule is tried.
        button.performClick();
        assertEquals("请输入充值金额", dialogText(R.id.dialog_one_message));
        ok();
        // 0.5 is below the 1-yuan minimum. After the refusal, the field is expected to be emptied
        // and no screen to be started.
        input.setText("0.5");
        unthrottle();
        button.performClick();
        assertEquals("充值金额至少1元！", dialogText(R.id.dialog_one_message));
        ok();
        assertEquals("", input.getText().toString());
        assertNull(nextStarted());
        // A value above the cap is replaced while it is typed: 600000 becomes "500,000", shown
        // with a grouping comma.
        input.setText("600000");
        assertEquals("500,000", input.getText().toString());
        input.setText("12.34");
        // Typing a third decimal place is rejected, so the field keeps the earlier "12.34".
        input.setText("12.345");
        assertEquals("12.34", input.getText().toString());

        // 50,000.01 is one cent over the 50,000.00 single-recharge limit. The server's refusal
        // must leave the balance at 100.00.
        assertEquals("单笔充值金额需在1元至50,000.00元之间", refused("input", 1, "chargeAmt", "50,000.01"));
        assertEquals("100.00", Store.money(u.balance));

        // Setting charge_stop_info on the first bound card switches the recharge button into
        // unbind mode and shows the notice in the bank-news view.
        u.banks.get(0).put("charge_stop_info", "该银行暂停充值，请解绑后更换银行卡");
        MyCapitalActivity stopped = start(MyCapitalActivity.class, "index", 1);
        TextView stop = stopped.findViewById(R.id.fra_my_capital_recharge_tvbtn);
        waitFor("unbind mode", () -> "解绑银行卡".equals(stop.getText().toString()));
        assertEquals("该银行暂停充值，请解绑后更换银行卡", text(stopped.findViewById(android.R.id.content), R.id.fra_mycapital_recharge_banknews));
        unthrottle();
        stop.performClick();
        // The unbind tap is expected to start a screen whose "input" extra is 7. The -1 default
        // makes a missing extra fail the check.
        assertEquals(7, nextStarted().getIntExtra("input", -1));
    }

    @Test
    public void withdrawRulesMinimumLowBalanceNoCardAndTheDepositorysCheck() throws Exception {
        Store.User u = opened("13900001171", "500");
        // Index 4 opens the withdraw tab. The wait for "500.00" ensures the available amount has
        // arrived before typing.
        MyCapitalActivity a = start(MyCapitalActivity.class, "index", 4);
        View root = a.findViewById(android.R.id.content);
        waitFor("withdraw info", () -> "500.00".equals(text(root, R.id.fra_mycapital_withdraw_withdraw_amount2)));
        EditText amount = a.findViewById(R.id.fra_mycapital_withdraw_amount_et);
        // 1000 is more than the 500 available, so the field clamps the text to "500.00".
        amount.setText("1000");
        assertEquals("500.00", amount.getText().toString());
        // 5 is below the 10.00 minimum. The dialog refuses it, and the hint keeps naming the
        // minimum.
        amount.setText("5");
        a.findViewById(R.id.fra_mycapital_withdraw_tvbtn).performClick();
        assertEquals("最小提现金额为10.00元，请重新输入提现金额", dialogText(R.id.dialog_one_message));
        ok();
        assertEquals("请输入提现金额（最小10.00元）", ((EditText) a.findViewById(R.id.fra_mycapital_withdraw_amount_et)).getHint().toString());

        // 500.01 is one cent over the balance. The server check is reached directly and must leave
        // the balance unchanged.
        assertEquals("提现金额需在10.00元至可提现金额之间", refused("input", 2, "withdraw_amount", "500.01"));
        assertEquals("500.00", Store.money(u.balance));

        // With 9.99 left, which is below the 10.00 minimum, the button is expected to be disabled
        // and to show the shortfall text instead of a label.
        u.balance = new BigDecimal("9.99");
        MyCapitalActivity low = start(MyCapitalActivity.class, "index", 4);
        View button = low.findViewById(R.id.fra_mycapital_withdraw_tvbtn);
        waitFor("disabled", () -> !button.isEnabled());
        assertEquals("可提现金额不足10.00元", text(low.findViewById(android.R.id.content), R.id.fra_mycapital_withdraw_tvbtn));

        // With no bound card, the withdraw tab finishes itself and starts XwWebActivity with input
        // 6, the bind-card page.
        u.banks.clear();
        MyCapitalActivity noCard = start(MyCapitalActivity.class, "index", 4);
        waitFor("sent to bind a card", noCard::isFinishing);
        Intent bind = nextStarted();
        assertStarted(XwWebActivity.class, bind);
        assertEquals(6, bind.getIntExtra("input", -1));
    }

    @Test
    public void rechargeCardRulesWrongCaptchaAndUnknownKey() throws Exception {
        Store.User u = fresh("13900001172");
        MyCapitalActivity a = start(MyCapitalActivity.class, "index", 2);
        EditText key = a.findViewById(R.id.fra_my_capital_rechargecard_key), code = a.findViewById(R.id.fra_my_capital_rechargecard_verify_code);
        View submit = a.findViewById(R.id.fra_my_capital_rechargecard_tvbtn);
        // The server keeps each captcha under "card:" plus the session token, so the same key
        // reads the current code.
        String device = "card:" + u.token;
        // Each case is key, captcha, expected message. A 17-character key fails the key check, and
        // a 3-digit code fails the code check. A null code means "use the server's real captcha",
        // which leads to the server's invalid-or-used answer for a well-formed but unknown key.
        String[][] cases = {{"ABCDEF0123456789A", "1234", "识别码输入有误，请重新输入"}, {"ABCDEF0123456789", "123", "验证码输入有误，请重新输入"},
                {"ABCDEF0123456789", null, "充值卡识别码无效或已使用"}};
        for (String[] c : cases) {
            HomeJobsTest.settle();
            key.setText(c[0]);
            // Reading the captcha at each pass uses whatever code the server holds at that moment,
            // not one saved earlier.
            code.setText(c[1] == null ? server.store.captchas.get(device) : c[1]);
            unthrottle();
            submit.performClick();
            assertEquals(c[2], dialogText(R.id.dialog_one_message));
            ok();
        }
        HomeJobsTest.settle();
        // This takes a real card key from the server, paired with a captcha chosen to differ from
        // the current one. If the server holds "0000", "1111" is sent, and otherwise "0000", so
        // the codes can never match by chance and the card balance stays zero.
        key.setText(server.money.cards.keySet().iterator().next());
        code.setText(server.store.captchas.get(device).equals("0000") ? "1111" : "0000");
        unthrottle();
        submit.performClick();
        assertEquals("验证码错误，请重新输入", dialogText(R.id.dialog_one_message));
        assertEquals(BigDecimal.ZERO, u.cardBalance);
    }

    @Test
    public void emptyListsShowTheirPanelAndLink() throws Exception {
        fresh("13900001173");
        // Each row is tab index, list view id, the screen the empty panel's link must open, and
        // the "index" extra expected on it.
        Object[][] pages = {{0, R.id.fra_mycapital_dailyearings_lv, IndexActivity.class, 1}, {3, R.id.fra_my_capital_rechargerecords_lv, MyCapitalActivity.class, 1},
                {5, R.id.fra_my_capital_withdrawrecords_lv, IndexActivity.class, 1}, {6, R.id.fra_my_capital_fundrunningwater_lv, MyCapitalActivity.class, 1}};
        for (Object[] p : pages) {
            MyCapitalActivity a = start(MyCapitalActivity.class, "index", p[0]);
            View empty = a.findViewById(R.id.nomessage_list_bg);
            // The empty panel becomes visible only after the empty page has loaded, so the test
            // waits instead of checking at once.
            waitFor("empty panel " + p[0], () -> empty.getVisibility() == View.VISIBLE);
            a.findViewById(R.id.nomessage_jump).performClick();
            Intent next = nextStarted();
            assertStarted((Class<?>) p[2], next);
            assertEquals(p[3], next.getIntExtra("index", -1));
            // Following the link also finishes the capital screen, so the back stack does not keep
            // the empty list.
            assertTrue(a.isFinishing());
        }
        // The two borrower screens take no extras and are only checked for showing the same empty
        // panel.
        for (Class<? extends Activity> type : new Class[]{BorrowerRepayActivity.class, BorrowerWaterActivity.class}) {
            Activity a = start(type);
            waitFor("empty " + type.getSimpleName(), () -> a.findViewById(R.id.nomessage_list_bg).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void anExpiredSessionOpensSignIn() throws Exception {
        fresh("13900001174");
        // The in-memory token is replaced with a new Store.hex value. The test expects the server
        // to reject it, the app to clear loggedIn, and LoginActivity to be started.
        AppUtils.token = Store.hex(16);
        start(MyCapitalActivity.class, "index", 6);
        waitFor("sign-in", () -> !AppUtils.loggedIn);
        assertStarted(LoginActivity.class, nextStarted());
    }

    @Test
    public void depositoryPagesAndFormsRefuseWhatCannotBeDone() throws Exception {
        // The user already has an opened depository account, a bound card and a zero balance. Each
        // refused call below repeats something already done.
        Store.User u = opened("13900001175", "0");
        assertEquals("您已开通银行存管账户", refused("input", 0));
        // An authorisation request with amount 0 must be refused with the choose-amount-and-term
        // message.
        assertEquals("请选择授权金额和授权期限", refused("input", 10, "auth_amount", 0, "auth_time", 2));
        // invest is given a 1 in the paid-status position, so a pay page for this order id must
        // answer that the order is missing or already paid.
        JSONObject paid = invest(u, 1002, "project", "100", 1, 0);
        assertEquals("订单不存在或已支付", refused("input", 3, "invest_id", paid.get("invest_id").toString()));
        assertEquals("您已绑定银行卡，请先解绑", refused("input", 6));

        JSONObject card = u.banks.get(0);
        // The branch form is opened for the user's own card. Submitting with the branch empty must
        // keep the screen open and leave bank_address empty in the store.
        MycapitalWithdrawBangkaActivity form = start(MycapitalWithdrawBangkaActivity.class, "index", 1, "bank_id", card.getInt("bank_card_id"));
        form.findViewById(R.id.fra_capital_withdraw_full_bankcard_tvbtn).performClick();
        assertEquals("请填写开户支行", dialogText(R.id.dialog_one_message));
        assertFalse(form.isFinishing());
        assertEquals("", card.getString("bank_address"));

        WithdrawIdcardActivity photos = start(WithdrawIdcardActivity.class, "drop", 0);
        // Submitting without a photo is refused, and no id_card_photo field reaches the user's
        // info.
        photos.findViewById(R.id.act_withdraw_idcard_tvbtn).performClick();
        assertEquals("请拍照后上传", dialogText(R.id.dialog_one_message));
        assertFalse(u.info.has("id_card_photo"));
        // The drop link is expected to start a screen with index 4.
        photos.findViewById(R.id.act_withdraw_idcard_drop).performClick();
        assertEquals(4, nextStarted().getIntExtra("index", -1));
    }

    @Test
    public void theJumpScreenOpensTheCardScreenOnce() throws Exception {
        fresh("13900001177");
        MycapitalWithdrawBangkaActivity a = start(MycapitalWithdrawBangkaActivity.class, "index", 0);
        a.findViewById(R.id.fra_capital_withdraw_bangka_jump_tv2).performClick();
        assertStarted(MymeansBankcardActivity.class, nextStarted());
        assertTrue(a.isFinishing());
        // Six seconds of main-looper time run any delayed posts. The null check then proves that
        // the card screen was started only once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(nextStarted());
    }

    @Test
    public void borrowerListsShowEachRowOnceAfterComingBack() throws Exception {
        Store.User u = opened("13900001178", "0");
        // A large borrower balance keeps balance refusals out of this test, which is only about
        // list paging.
        u.info.put("borrower_balance", "100,000.00");
        List<JSONObject> loans = new ArrayList<>();
        synchronized (server.store) {
            // Fourteen loans make one full page of 12 plus a second page of 2.
            for (int k = 1; k <= 14; k++) {
                loans.add(new JSONObject().put("id", server.store.nextId()).put("project_name", "借款" + k).put("project_rate", "12.00")
                        .put("project_duration", "3个月").put("project_status", 5).put("borrower_id", u.id).put("total", "10000").put("invested", "0"));
            }
            server.store.projects.addAll(loans);
        }
        try {
            for (JSONObject loan : loans) {
                // Each loan must answer result_code 0 from getPaymentDetail before the screens
                // load.
                assertEquals(0, new JSONObject(LoanApi.getPaymentDetail(loan.getInt("id"))).getInt("result_code"));
            }
            Object[][] screens = {{BorrowerRepayActivity.class, R.id.act_borrowerrepay_lv}, {BorrowerWaterActivity.class, R.id.act_borrower_water_lv}};
            for (Object[] s : screens) {
                Class<? extends Activity> type = (Class<? extends Activity>) s[0];
                // A controller is built instead of using start() so that the test can pause, stop,
                // restart and resume the same activity.
                ActivityController<? extends Activity> c = Robolectric.buildActivity(type, new Intent().setClassName("com.evvolin", type.getName())).setup();
                PullListView list = c.get().findViewById((Integer) s[1]);
                // The adapter count includes two views besides the rows, so 12 rows give 14 and 14
                // rows give 16.
                waitFor("page 1", () -> list.getAdapter().getCount() == 12 + 2);
                InvestJobsTest.scrollToEnd(list);
                waitFor("page 2", () -> list.getAdapter().getCount() == 14 + 2);
                c.pause().stop();
                c.restart().resume();
                // After coming back, the count must return to the first page (12 + 2) rather than
                // grow to 28 + 2. That would mean the old rows were kept and page 1 was appended
                // again.
                waitFor("page 1 again", () -> list.getAdapter().getCount() == 12 + 2);
            }
        } finally {
            synchronized (server.store) {
                server.store.projects.removeAll(loans);
            }
        }
    }

    @Test
    public void repayWithAShortBalanceOnlyExplainsAndOverdueLoansHaveNoButton() throws Exception {
        Store.User u = opened("13900001176", "0");
        // The depository page with input 9 is loaded before the test starts, as set-up for the
        // repay checks that follow.
        page(start(XwWebActivity.class, "input", 9));
        u.info.put("borrower_balance", "50.00");
        JSONObject due = new JSONObject().put("id", server.store.nextId()).put("project_name", "短缺借款").put("project_rate", "12.00")
                .put("project_duration", "3个月").put("project_status", 5).put("borrower_id", u.id).put("total", "10000").put("invested", "0");
        // The overdue loan is a copy of the due one with a new id and status 6, so the two differ
        // only in status.
        JSONObject overdue = new JSONObject(due.toString()).put("id", server.store.nextId()).put("project_status", 6);
        synchronized (server.store) {
            server.store.projects.add(due);
            server.store.projects.add(overdue);
        }
        try {
            BorrowerRepayActivity a = start(BorrowerRepayActivity.class);
            ListView loans = a.findViewById(R.id.act_borrowerrepay_lv);
            waitFor("loans", () -> loans.getAdapter().getCount() == 2 + 2);
            // Row positions start after a leading extra view: row 1 is the due loan and row 2 is
            // the overdue one, which must have no repay button.
            assertEquals(View.GONE, row(loans, 2).findViewById(R.id.item_act_borrowerloan_tvbtn).getVisibility());
            row(loans, 1).findViewById(R.id.item_act_borrowerloan_tvbtn).performClick();
            Dialog d = ShadowDialog.getLatestDialog();
            // The expected 100.00 due for period 1 matches one month's interest on 10000 at 12.00%
            // a year (10000 × 0.12 ÷ 12). A balance of 50.00 is short, so only the explanation
            // appears and nothing is started or charged.
            assertEquals("借款账户余额不足：第1期应还100.00元，余额50.00元", text(d.getWindow().getDecorView(), R.id.dialog_one_message));
            ok();
            assertNull(nextStarted());
            assertEquals("50.00", u.info.getString("borrower_balance"));

            u.info.put("borrower_balance", "100.00");
            BorrowerRepayActivity b = start(BorrowerRepayActivity.class);
            ListView again = b.findViewById(R.id.act_borrowerrepay_lv);
            waitFor("loans", () -> again.getAdapter().getCount() == 2 + 2);
            row(again, 1).findViewById(R.id.item_act_borrowerloan_tvbtn).performClick();
            // 100.00 was enough to pass the screen's own check and open the confirm dialog.
            // Dropping to 99.99 before confirming makes the server's check refuse.
            u.info.put("borrower_balance", "99.99");
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_two_positiveButton).performClick();
            assertEquals("借款账户余额不足，请先充值", dialogText(R.id.dialog_one_message));
            // After that refusal, no paying (loading) dialog may be left showing.
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                assertFalse(shown instanceof LoadingDialog && shown.isShowing());
            }
            assertEquals(0, due.optInt("repaid_periods"));
            whileServerIsDown(() -> {
                start(BorrowerRepayActivity.class);
                waitFor("load failure", () -> "加载失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
                // The row comes from the earlier list "again", because the screen started while
                // the server is down fails to load its own rows.
                row(again, 1).findViewById(R.id.item_act_borrowerloan_tvbtn).performClick();
                ShadowDialog.getLatestDialog().findViewById(R.id.dialog_two_positiveButton).performClick();
                waitFor("network message", () -> "网络异常，请稍后重试".equals(dialogText(R.id.dialog_one_message)));
            });
        } finally {
            synchronized (server.store) {
                server.store.projects.remove(due);
                server.store.projects.remove(overdue);
            }
        }
    }

    @Test
    public void quickPayForAnInvestOrderOpensPayFinishOrGoesHomeWhenUnknown() throws Exception {
        Store.User u = opened("13900002004", "0");
        String paid = invest(u, 1003, "project", "100", 1, 0).get("invest_id").toString();
        // invest's paid flag is 1, so the quick-pay poll finds the order paid and moves on to
        // PayFinishActivity with index 1 and the same invest id.
        MycapitalRechargeBangKaActivity a = quickPay("on_order", "LL" + paid, "invest_id", paid);
        waitFor("the pay-finish screen", a::isFinishing);
        Intent done = nextStarted();
        assertStarted(PayFinishActivity.class, done);
        assertEquals(1, done.getIntExtra("index", -1));
        assertEquals(paid, done.getStringExtra("invest_id"));

        unthrottle();
        // Order id 1 does not exist. After its dialog is dismissed, the app goes to IndexActivity
        // with index 4 and closes the pay screen.
        MycapitalRechargeBangKaActivity unknown = quickPay("on_order", "LL1", "invest_id", "1");
        assertEquals("出借记录不存在或已取消", dialogText(R.id.dialog_one_message));
        ok();
        Intent home = nextStarted();
        assertStarted(IndexActivity.class, home);
        assertEquals(4, home.getIntExtra("index", -1));
        assertTrue(unknown.isFinishing());
    }

    @Test
    public void quickPaySubmittedAgainAfterAFailedPollPollsUnderANewPayingDialog() throws Exception {
        Store.User u = opened("13900003006", "0");
        // The paid flag is 0 here, so the order stays unpaid and each poll keeps answering
        // pending.
        JSONObject order = invest(u, 1003, "project", "100", 0, 0);
        String id = order.get("invest_id").toString();
        MycapitalRechargeBangKaActivity a = quickPay("on_order", "LL" + id, "invest_id", id);
        // the order stays unpaid, so each poll answers "pending" and, 2 s later, polls again
        for (long end = System.currentTimeMillis() + 2500; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // Real time passes while the looper is idled every 20 ms, so over 2.5 s at least one
            // of the 2-second repeat polls fires before the server is taken down.
            shadowOf(Looper.getMainLooper()).idle();
        }
        whileServerIsDown(() -> {
            waitFor("network message", () -> "网络异常，请稍后重试".equals(dialogText(R.id.dialog_one_message)));
        });
        ok();
        // The number of paying dialogs shown so far is recorded, so that only the dialog added by
        // the resubmission is counted afterwards.
        long payingDialogs = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof LoadingDialog).count();
        synchronized (server.store) {
            // The order is marked paid under the store's lock, so the next poll finds it paid.
            order.put("status", 1);
        }
        unthrottle();
        a.findViewById(R.id.act_mycapital_recharge_bangka_tvbtn).performClick();
        waitFor("the pay-finish screen", a::isFinishing);
        // Exactly one new paying dialog must appear for the second submit, which shows the poll
        // did not resume under the old one.
        assertEquals(payingDialogs + 1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof LoadingDialog).count());
    }

    @Test
    public void rechargeAndWithdrawInfoThatComesAfterTheScreenWasLeftIsDropped() throws Exception {
        opened("13900003007", "500");
        // Index 1 is the recharge tab and index 4 the withdraw tab.
        for (int index : new int[]{1, 4}) {
            ActivityController<MyCapitalActivity> c = openBeforeItsReplies(MyCapitalActivity.class,
                    new Intent().setClassName("com.evvolin", MyCapitalActivity.class.getName()).putExtra("index", index));
            // The screen is destroyed before its info replies are handled. The test has no
            // assertion of its own, so it passes only if settling those late replies raises
            // nothing.
            c.pause().stop().destroy();
            settle();
        }
    }

    @Test
    public void withdrawAmountKeysDropALetterAndASecondPoint() throws Exception {
        opened("13900002006", "500");
        MyCapitalActivity a = start(MyCapitalActivity.class, "index", 4);
        waitFor("withdraw info", () -> "500.00".equals(text(a.findViewById(android.R.id.content), R.id.fra_mycapital_withdraw_withdraw_amount2)));
        EditText amount = a.findViewById(R.id.fra_mycapital_withdraw_amount_et);
        amount.requestFocus();
        // The keys typed are 1, 2, A, point, 5 and point. The letter and the second point must be
        // dropped, leaving "12.5".
        for (int key : new int[] {KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_A,
                KeyEvent.KEYCODE_PERIOD, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_PERIOD}) {
            amount.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            amount.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        assertEquals("12.5", amount.getText().toString());
    }

    @Test
    public void defaultCardPayOfAnUnknownOrderClosesItsPayingDialog() throws Exception {
        // "LL404" names no order, so the paying dialog must close while the pay screen stays open.
        MycapitalRechargeMorenActivity a = defaultCardPay(opened("13900002007", "0"), "LL404");
        waitFor("the paying dialog to close", () -> ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> d instanceof LoadingDialog && d.isShowing()));
        assertFalse(a.isFinishing());
        // A second tap with the server down must end in the network message rather than a silent
        // failure.
        whileServerIsDown(() -> {
            unthrottle();
            a.findViewById(R.id.act_mycapital_recharge_moren_tvbtn).performClick();
            waitFor("network message", () -> "网络异常，请稍后重试".equals(dialogText(R.id.dialog_one_message)));
        });
    }
}
