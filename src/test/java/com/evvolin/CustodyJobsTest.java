/*
 * Drives the depository screens against the in-process server: a fresh user is sent to the gate
 * and opens an account, and an opened user runs each custody row's web page, cancels and sets an
 * authorization, repays a loan as a borrower and pays investments partly through the depository.
 * Each test checks results by reading server.store's users, projects and debts. Records a test
 * adds to the store's shared lists are added and removed under the store's lock, with the removal
 * in a finally block, so later tests never see them.
 */
package com.evvolin;

import static com.evvolin.MoneyJobsTest.assertStarted;
import static com.evvolin.MoneyJobsTest.dialogText;
import static com.evvolin.MoneyJobsTest.followLink;
import static com.evvolin.MoneyJobsTest.fresh;
import static com.evvolin.MoneyJobsTest.invest;
import static com.evvolin.MoneyJobsTest.linkTarget;
import static com.evvolin.MoneyJobsTest.nextStarted;
import static com.evvolin.MoneyJobsTest.opened;
import static com.evvolin.MoneyJobsTest.page;
import static com.evvolin.MoneyJobsTest.row;
import static com.evvolin.MoneyJobsTest.start;
import static com.evvolin.MoneyJobsTest.tap;
import static com.evvolin.MoneyJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.evvolin.activity.BorrowerRepayActivity;
import com.evvolin.activity.BorrowerWaterActivity;
import com.evvolin.activity.IndexActivity;
import com.evvolin.activity.MyCapitalActivity;
import com.evvolin.activity.NeedXwActivity;
import com.evvolin.activity.PayFinishActivity;
import com.evvolin.activity.XwActivity;
import com.evvolin.activity.XwAuthorizationActivity;
import com.evvolin.activity.XwBorrowerActivity;
import com.evvolin.activity.XwWebActivity;
import com.evvolin.activity.success.RepaySuccessActivity;
import com.evvolin.stub.Store;
import com.evvolin.view.WheelView;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The depository (bank custody) jobs: the gate, its web flows and links, authorization, the borrower's account. */
public class CustodyJobsTest extends AppTestBase {

    /**
     * Checks that a started intent opens XwWebActivity with the given input extra, then returns it
     * unchanged so the caller can start the screen from it; -1 is the default, so a missing extra
     * fails the check.
     */
    static Intent web(int input, Intent started) {
        assertStarted(XwWebActivity.class, started);
        assertEquals(input, started.getIntExtra("input", -1));
        return started;
    }

    @Test
    public void gateThenOpenTheDepositoryAccountAndReturnHome() throws Exception {
        // A user without a depository account, so the capital screen refuses to stay open.
        Store.User u = fresh("13900001140");
        MyCapitalActivity a = start(MyCapitalActivity.class, "index", 4);
        // The capital screen finishes itself and starts the gate instead; the index extra 4 given
        // here comes back in the home link checked at the end.
        waitFor("the gate", a::isFinishing);
        NeedXwActivity gate = start(NeedXwActivity.class, nextStarted());
        View open = gate.findViewById(R.id.act_need_xw_jump);
        // The open button stays inert until the agreement box is ticked.
        assertFalse(open.isClickable());
        ((CheckBox) gate.findViewById(R.id.act_need_xw_check)).setChecked(true);
        assertTrue(open.isClickable());
        open.performClick();
        XwWebActivity w = start(XwWebActivity.class, web(0, nextStarted()));
        String html = page(w);
        // Loading the account-opening page has already changed the stored user, so the status can
        // be read straight from the store.
        assertEquals(1, u.xwStatus);
        JSONObject card = u.banks.get(0);
        // The page names the bound card's bank and the card code from index 12 on, taken from the
        // first card the store bound for this user.
        assertTrue(html, html.contains("已绑定" + card.getString("bank_name") + "（尾号" + card.getString("bank_card_code").substring(12) + "）"));
        // The page's link leads back home, carrying id=4, the same index the capital screen was
        // opened with.
        Intent home = followLink(w, html);
        assertEquals(IndexActivity.class.getName(), linkTarget(home));
        assertEquals("evvolin://index?id=4", home.getDataString());
    }

    @Test
    public void custodyScreenRowsRunTheirDepositoryPages() throws Exception {
        // A user whose depository account is already open, with a zero balance.
        Store.User u = opened("13900001141", "0");
        JSONObject card = u.banks.get(0);
        XwActivity a = start(XwActivity.class, "bank_card_code", card.getString("bank_card_code"), "bank_name", card.getString("bank_name"),
                "bank_img_url", card.getString("bank_pic_url"), "mobile", u.phone);
        // The reserved phone row shows the mobile extra passed in.
        assertEquals("预留手机：" + u.phone, text(a.findViewById(android.R.id.content), R.id.act_xw_bankphone));
        // Each row starts XwWebActivity with its own input value (5, 8, 7, 9), and web() checks
        // that value before the page is loaded.
        tap(a.findViewById(R.id.act_xw_set_password));
        assertTrue(page(start(XwWebActivity.class, web(5, nextStarted()))).contains("出借账户交易密码已修改"));
        tap(a.findViewById(R.id.act_xw_set_bankphone));
        assertTrue(page(start(XwWebActivity.class, web(8, nextStarted()))).contains("银行预留手机已更新为139****"));
        tap(a.findViewById(R.id.act_xw_authorization));
        assertStarted(XwAuthorizationActivity.class, nextStarted());
        tap(a.findViewById(R.id.act_xw_set_bankcode));
        page(start(XwWebActivity.class, web(7, nextStarted())));
        // The input 7 page unbinds the card, so the user has no bank left.
        assertTrue(u.banks.isEmpty());

        // The borrower-account row is shown for this user, and its dialog's negative button is the
        // one that goes ahead.
        assertEquals(View.VISIBLE, a.findViewById(R.id.act_xw_open_borrower).getVisibility());
        tap(a.findViewById(R.id.act_xw_open_borrower));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_two_negativeButton).performClick();
        // Going ahead closes the custody screen and starts the input 9 page.
        assertTrue(a.isFinishing());
        page(start(XwWebActivity.class, web(9, nextStarted())));
        assertEquals(2, u.info.getInt("xw_borrower_status"));
        // The later pages are started directly with their input; input 6 binds a card again, which
        // input 12 needs, since the borrower card code it sets must equal the first bound card.
        page(start(XwWebActivity.class, "input", 6));
        assertEquals(1, u.banks.size());
        page(start(XwWebActivity.class, "input", 12));
        assertEquals(1, u.info.getInt("xw_borrower_status"));
        assertEquals(u.banks.get(0).getString("bank_card_code"), u.info.getString("borrower_bank_card_code"));
    }

    /**
     * Picks an item from a wheel dialog: tapping the row opens the dialog, the wheel is moved to
     * the index, and confirm applies it.
     */
    static void choose(View row, int item) throws Exception {
        tap(row);
        Dialog d = ShadowDialog.getLatestDialog();
        ((WheelView) d.findViewById(R.id.select)).setSeletion(item);
        tap(d.findViewById(R.id.btn_confirm));
    }

    @Test
    public void cancelTheAuthorizationThenAuthorizeAmountAndTerm() throws Exception {
        Store.User u = opened("13900001142", "0");
        // A stored authorization makes the screen open in its locked state, with a cancel button
        // and no submit button.
        u.info.put("authorization_amount", "1万元").put("authorization_time", "2030年1月1日");
        XwAuthorizationActivity a = start(XwAuthorizationActivity.class);
        View root = a.findViewById(android.R.id.content), submit = a.findViewById(R.id.act_authorization_tvbtn);
        // The locked state appears only after the screen's reply arrives, so the test waits for
        // the cancel button.
        waitFor("locked authorization", () -> a.findViewById(R.id.act_authorization_cancel).getVisibility() == View.VISIBLE);
        assertEquals("1万元", text(root, R.id.act_authorization_amount));
        assertEquals(View.GONE, submit.getVisibility());
        tap(a.findViewById(R.id.act_authorization_cancel));
        // After cancelling, the submit button returns and the amount is cleared, and the store no
        // longer holds an amount.
        waitFor("cancelled", () -> submit.getVisibility() == View.VISIBLE && text(root, R.id.act_authorization_amount).isEmpty());
        assertFalse(u.info.has("authorization_amount"));

        // Wheel index 1 shows the amount 5万元 and is sent as auth_amount 2; index 2 adds three
        // years to today and is sent as auth_time 3.
        choose(a.findViewById(R.id.act_xw_authorization_amount_rl), 1);
        assertEquals("5万元", text(root, R.id.act_authorization_amount));
        choose(a.findViewById(R.id.act_xw_authorization_time_rl), 2);
        LocalDate end = LocalDate.now().plusYears(3);
        // The expected end date is built with month and day written without leading zeros, as the
        // screen shows them.
        String until = end.getYear() + "年" + end.getMonthValue() + "月" + end.getDayOfMonth() + "日";
        assertEquals(until, text(root, R.id.act_authorization_time));
        tap(submit);
        Intent set = web(10, nextStarted());
        assertEquals(2, set.getIntExtra("auth_amount", 0));
        assertEquals(3, set.getIntExtra("auth_time", 0));
        XwWebActivity w = start(XwWebActivity.class, set);
        assertTrue(page(w).contains("已授权5万元，有效期至" + until));
        assertEquals("5万元", u.info.getString("authorization_amount"));
    }

    @Test
    public void borrowerRepaysAnInstalmentFromTheBorrowerAccount() throws Exception {
        // The lender who funds the loan and later receives the repayment.
        Store.User lender = fresh("13900001144");
        Store.User u = opened("13900001143", "0");
        // The input 9 page is run first, as the borrower-account step does in the custody rows
        // test.
        page(start(XwWebActivity.class, "input", 9));
        u.info.put("borrower_balance", "10,100.00");
        // A fully funded two-month loan of 10,000 at 12% owned by this user; nextId gives it an id
        // no other record has.
        JSONObject loan = new JSONObject().put("id", server.store.nextId()).put("project_name", "周转借款").put("project_rate", "12.00")
                .put("project_duration", "2个月").put("project_status", 5).put("borrower_id", u.id)
                .put("total", new BigDecimal(10000)).put("invested", new BigDecimal(10000));
        // The server's threads read the same project list, so the change is made under the store's
        // lock.
        synchronized (server.store) {
            server.store.projects.add(loan);
        }
        try {
            invest(lender, loan.getInt("id"), "project", "10000", 1, 30);
            XwBorrowerActivity b = start(XwBorrowerActivity.class, "bank_card_code", u.info.getString("borrower_bank_card_code"),
                    "bank_name", u.info.getString("borrower_bank_name"), "bank_img_url", u.info.getString("borrower_bank_img_url"),
                    "mobile", u.info.getString("borrower_mobile"), "borrower_balance", u.info.getString("borrower_balance"),
                    "borrower_name", u.info.getString("borrower_name"), "borrower_virtual_card_no", u.info.getString("borrower_virtual_card_no"),
                    "borrower_xw_name", u.info.getString("borrower_xw_name"), "borrower_xw_address", u.info.getString("borrower_xw_address"));
            assertEquals("10,100.00元", text(b.findViewById(android.R.id.content), R.id.act_xw_borrower_balance));
            // The virtual card number is 62361000 followed by the user id zero-padded to eight
            // digits, for example id 42 gives 6236100000000042.
            assertEquals(String.format("62361000%08d", u.id), text(b.findViewById(android.R.id.content), R.id.act_xw_borrower_virtual_card_no));
            tap(b.findViewById(R.id.act_xw_borrower_water));
            assertStarted(BorrowerWaterActivity.class, nextStarted());
            tap(b.findViewById(R.id.act_xw_borrower_tvbtn));
            BorrowerRepayActivity r = start(BorrowerRepayActivity.class, nextStarted());
            ListView loans = r.findViewById(R.id.act_borrowerrepay_lv);
            // The list holds one loan plus two more views, so row 1 is the loan itself.
            waitFor("loans", () -> loans.getAdapter().getCount() == 1 + 2);
            View item = row(loans, 1);
            assertEquals("JK" + loan.getInt("id"), text(item, R.id.item_act_borrowerloan_projectnum));
            assertEquals(1 + 2, ((ListView) item.findViewById(R.id.item_act_borrowerloan_lv)).getAdapter().getCount());
            item.findViewById(R.id.item_act_borrowerloan_tvbtn).performClick();
            // The first instalment is 100.00, which fits 10,000 × 12% ÷ 12, and it is paid from
            // the borrower balance.
            assertEquals("第1期应还100.00元，确认使用借款账户余额还款？", dialogText(R.id.dialog_two_message));
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_two_positiveButton).performClick();
            waitFor("success screen", () -> shadowOf(r).peekNextStartedActivity() != null);
            // The balance drops from 10,100.00 to 10,000.00 by that instalment.
            assertEquals("10,000.00", u.info.getString("borrower_balance"));
            RepaySuccessActivity done = start(RepaySuccessActivity.class, nextStarted());
            assertEquals("还款成功", text(done.findViewById(android.R.id.content), R.id.act_success_string1));
            // The success screen closes itself within six seconds of looper time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            assertTrue(done.isFinishing());
            // The lender's balance and newest flow show the 100.00 repayment, and the loan counts
            // one repaid period.
            assertEquals("100.00", Store.money(lender.balance));
            assertEquals("回款 周转借款", lender.flows.get(0).getString("source"));
            assertEquals(1, loan.getInt("repaid_periods"));

            BorrowerWaterActivity water = start(BorrowerWaterActivity.class);
            ListView flow = water.findViewById(R.id.act_borrower_water_lv);
            // As with the loan list, the flow list holds one entry plus two more views.
            waitFor("borrower flow", () -> flow.getAdapter().getCount() == 1 + 2);
            assertEquals("资金流水", text(water.findViewById(android.R.id.content), R.id.title_tv));
            assertEquals("- 100.00", text(row(flow, 1), R.id.item_fra_mycapital_fundrunningwater_amount));
            assertEquals("周转借款 第1期", text(row(flow, 1), R.id.item_fra_mycapital_fundrunningwater_source));
        } finally {
            synchronized (server.store) {
                server.store.projects.remove(loan);
            }
        }
    }

    @Test
    public void payAnInvestmentThroughTheDepositoryWhenTheBalanceIsShort() throws Exception {
        Store.User u = opened("13900001145", "300");
        // The project is copied through its JSON text, so changing the copy leaves project 1002
        // untouched; 4,000 of 5,000 is already invested, leaving exactly 1,000.
        JSONObject p = new JSONObject(server.store.project(1002).toString()).put("id", server.store.nextId())
                .put("total", new BigDecimal(5000)).put("invested", new BigDecimal(4000)).put("project_status", 2);
        // A debt on the copied project with 1,000 for sale and none sold.
        JSONObject d = new JSONObject().put("debt_id", server.store.nextId()).put("project_id", p.getInt("id")).put("debt_name", "转让测试")
                .put("debt_status", 1).put("total", new BigDecimal(1000)).put("sold", BigDecimal.ZERO);
        synchronized (server.store) {
            server.store.projects.add(p);
            server.store.debts.add(d);
        }
        try {
            JSONObject project = invest(u, p.getInt("id"), "project", "1,000.00", 0, 0);
            // The debt investment record is given the debt's id and a real amount of 190 before
            // its page runs.
            JSONObject debt = invest(u, p.getInt("id"), "debt", "200", 0, 0).put("debt_id", d.getInt("debt_id")).put("real_amount", "190");
            // A coupon worth 50 for amounts of 1,000 or more; using it changes its status from 1
            // to 2.
            u.coupons.add(new JSONObject().put("id", 77).put("amount", "50").put("limit_amount", "1000").put("status", 1));
            XwWebActivity w = start(XwWebActivity.class, "input", 3, "invest_id", project.get("invest_id").toString(), "coupon_id", 77);
            Intent done = followLink(w, page(w));
            assertEquals(PayFinishActivity.class.getName(), linkTarget(done));
            assertEquals("evvolin://investsuccess?status=0&invest_id=" + project.get("invest_id"), done.getDataString());
            assertEquals(1, project.getInt("status"));
            assertEquals(2, u.coupons.get(0).getInt("status"));
            // The 1,000 investment fills the project (4,000 + 1,000 = 5,000), which changes its
            // status from 2 to 3.
            assertEquals(3, p.getInt("project_status"));
            assertEquals("0.00", Store.money(u.balance));
            // The flows fit 1,000 less the 50 coupon = 950 in all, of which 650 is 950 less the
            // 300 balance, which drops to 0.00.
            assertEquals("650.00", u.flows.get(0).getString("amount"));
            assertEquals("950.00", u.flows.get(1).getString("amount"));

            w = start(XwWebActivity.class, "input", 4, "invest_id", debt.get("invest_id").toString());
            assertEquals("evvolin://investsuccess?status=2&invest_id=" + debt.get("invest_id"), followLink(w, page(w)).getDataString());
            assertEquals(1, debt.getInt("status"));
            // The debt's sold amount grows by the 200 face value, while the balance stays at 0.00.
            assertEquals("200.00", Store.money(new BigDecimal(d.get("sold").toString())));
            assertEquals("0.00", Store.money(u.balance));

            // Reopening the project with 1,000 more room and an empty gift changes the link's
            // status from 0 to 1 for the next payment.
            p.put("project_status", 2).put("total", new BigDecimal(6000)).put("gift", "");
            JSONObject plain = invest(u, p.getInt("id"), "project", "100", 0, 0);
            w = start(XwWebActivity.class, "input", 3, "invest_id", plain.get("invest_id").toString());
            assertEquals("evvolin://investsuccess?status=1&invest_id=" + plain.get("invest_id"), followLink(w, page(w)).getDataString());
        } finally {
            synchronized (server.store) {
                server.store.projects.remove(p);
                server.store.debts.remove(d);
            }
        }
    }

    @Test
    public void aPageThatComesAfterTheScreenClosedIsDropped() throws Exception {
        opened("13900003001", "0");
        // The page's reply is held back by the store's lock until the screen exists, then queued
        // but not yet handled.
        ActivityController<XwWebActivity> c = openBeforeItsReplies(XwWebActivity.class, new Intent().putExtra("input", 5));
        // The screen is destroyed before its reply is handled, and settle lets the late reply
        // arrive; the test passes if that raises nothing.
        c.pause().stop().destroy();
        settle();
    }
}
