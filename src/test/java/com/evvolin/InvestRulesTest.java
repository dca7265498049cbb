/*
 * Robolectric tests for the rules and error paths of the market and investing flows: list
 * staleness and retry, login and custody-account checks, amount and risk-limit checks, recharge
 * versus pay, refused repeats and the gift address flow. They reuse InvestJobsTest's helpers to
 * open screens, set up investors, confirm amounts and wait for started activities. The two local
 * helpers, shown and refused, wait on the latest dialog's message, since a loading dialog can
 * appear in between. Tests that change a store project restore it in a finally block.
 */
package com.evvolin;

import static com.evvolin.InvestJobsTest.confirm;
import static com.evvolin.InvestJobsTest.investor;
import static com.evvolin.InvestJobsTest.lastInvestment;
import static com.evvolin.InvestJobsTest.market;
import static com.evvolin.InvestJobsTest.open;
import static com.evvolin.InvestJobsTest.pull;
import static com.evvolin.InvestJobsTest.started;
import static com.evvolin.InvestJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.evvolin.activity.CouponListActicity;
import com.evvolin.activity.IndexActivity;
import com.evvolin.activity.InvestInformationActivity;
import com.evvolin.activity.LoginActivity;
import com.evvolin.activity.MymeansRiskassessmentActivity;
import com.evvolin.activity.MymeansShippingaddressAddActivity;
import com.evvolin.activity.NeedXwActivity;
import com.evvolin.activity.PayFinishActivity;
import com.evvolin.activity.PaymentActivity;
import com.evvolin.activity.XwWebActivity;
import com.evvolin.stub.Store;
import com.evvolin.util.AppUtils;
import com.evvolin.view.PullListView;

import java.math.BigDecimal;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Rules and error paths the market and investing jobs rest on. */
public class InvestRulesTest extends AppTestBase {

    static View dialog() {
        // Decor view of the latest dialog; throws if no dialog has been shown yet.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    static String firstRowName(PullListView list) {
        // Position 1 is the first store project, since the adapter has an extra row before the
        // projects.
        return text(list.getAdapter().getView(1, null, list), R.id.item_invest_tv_3);
    }

    /** InvestFragment's clock follows the looper clock that the test advances. */
    @Test
    @Config(instrumentedPackages = {"com.evvolin.framgent.InvestFragment"})
    public void marketReloadsWhenStaleAndAfterAFailedLoadOnTap() throws Exception {
        AppUtils.loggedIn = false;
        AppUtils.token = "";
        AppUtils.splashState = AppUtils.FLAG_ONE;
        // A controller, not open(), so the test can pause and resume the same activity.
        ActivityController<IndexActivity> c = Robolectric.buildActivity(IndexActivity.class,
                new Intent().setClassName("com.evvolin", IndexActivity.class.getName()).putExtra("index", 1)).setup();
        PullListView list = market(c.get()).getView().findViewById(R.id.lv_invest_fra);
        // 14 is the first page of 12 plus the two extra rows.
        waitFor("page 1", () -> list.getAdapter().getCount() == 14);
        JSONObject p = server.store.projects.get(0);
        String name = p.getString("project_name");
        try {
            p.put("project_name", name + "A");
            c.pause();
            // 30 s away from the page is not enough to reload, so the first row keeps the old
            // name.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            c.resume();
            HomeJobsTest.settle();
            assertEquals(name, firstRowName(list));
            c.pause();
            // A further 31 s is enough, and on resume the list reloads and shows the name ending
            // in "A".
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            c.resume();
            waitFor("stale list reloaded", () -> firstRowName(list).equals(name + "A"));

            View retry = market(c.get()).getView().findViewById(R.id.loading_list_bg);
            // A pull while the server is down must end with the retry view showing.
            whileServerIsDown(() -> {
                pull(list);
                waitFor("retry shown", () -> retry.getVisibility() == View.VISIBLE);
            });
            p.put("project_name", name + "B");
            retry.performClick();
            // Tapping retry loads page 1 again, which now has the name ending in "B", and hides
            // the view.
            waitFor("reloaded on tap", () -> firstRowName(list).equals(name + "B"));
            assertEquals(View.GONE, retry.getVisibility());

            whileServerIsDown(() -> {
                InvestJobsTest.scrollToEnd(list);
                // A failed load-more shows the same retry view.
                waitFor("load-more failed", () -> retry.getVisibility() == View.VISIBLE);
            });
            InvestJobsTest.scrollToEnd(list);
            // After the server is back, the next load-more asks for the page that failed, so all
            // projects end up listed.
            waitFor("the failed page on the next load-more", () -> list.getAdapter().getCount() == server.store.projects.size() + 2);
        } finally {
            p.put("project_name", name);
        }
    }

    @Test
    public void investCheckSendsToLoginOrToTheCustodyAccount() throws Exception {
        AppUtils.loggedIn = false;
        AppUtils.token = "";
        InvestInformationActivity a = open(InvestInformationActivity.class, new Intent().putExtra("id", 1001));
        waitFor("project", () -> "立即出借".equals(text(a.getWindow().getDecorView(), R.id.act_investinformation_tvbtn)));
        // Signed out, the risk line asks the user to log in, and the invest button starts
        // LoginActivity.
        assertEquals("登录后查看您的风险类型", text(a.getWindow().getDecorView(), R.id.act_investinformation_risk_level));
        a.findViewById(R.id.act_investinformation_tvbtn).performClick();
        started(LoginActivity.class);

        // Signed in but without a custody account (xwStatus 0), the invest button starts
        // NeedXwActivity and closes the project page.
        investor("13900000811", "0").xwStatus = 0;
        InvestInformationActivity b = open(InvestInformationActivity.class, new Intent().putExtra("id", 1001));
        waitFor("project", () -> "立即出借".equals(text(b.getWindow().getDecorView(), R.id.act_investinformation_tvbtn)));
        b.findViewById(R.id.act_investinformation_tvbtn).performClick();
        started(NeedXwActivity.class);
        assertTrue(b.isFinishing());
    }

    @Test
    public void confirmAsksForTheRiskTestRefusesSmallAmountsAndWarnsAboveTheLimit() throws Exception {
        Store.User u = investor("13900000812", "500000");
        // riskStatus 0 means the risk test has not been taken, so confirming shows the one-button
        // dialog that sends the user to it.
        u.riskStatus = 0;
        int before = server.store.investments.size();
        confirm(1001, "", "5000");
        shown(R.id.dialog_one_message, "出借前请先完成风险承受能力评估");
        dialog().findViewById(R.id.dialog_one_positiveButton).performClick();
        // The assessment opens with isFirstTime true.
        assertTrue(started(MymeansRiskassessmentActivity.class).getBooleanExtra("isFirstTime", false));

        u.riskStatus = 1;
        u.riskType = "保守型";
        confirm(1001, "", "50");
        // 50 is below the 100.00 minimum; the refusal must leave the store with no new investment.
        refused("出借金额不能低于100.00元");
        assertEquals(before, server.store.investments.size());

        confirm(1001, "", "25000");
        // 25,000 is above the conservative limit of 20,000, so the three-button warning appears.
        shown(R.id.dialog_three_message, "本次出借金额超过了您的风险承受能力（保守型）");
        Dialog overLimit = ShadowDialog.getLatestDialog();
        overLimit.findViewById(R.id.dialog_three_btn2).performClick();
        // btn2 shows the limit and the pending principal, 0.00 since the user has no paid
        // investment yet.
        assertEquals("保守型用户的出借限额为20,000.00元，当前待收本金0.00元", text(dialog(), R.id.dialog_one_message));
        overLimit.findViewById(R.id.dialog_three_btn1).performClick();
        // btn1 goes ahead anyway: the investment of 25,000 is created and payment opens.
        started(PaymentActivity.class);
        assertEquals(0, new BigDecimal(25000).compareTo(new BigDecimal(lastInvestment().get("amount").toString())));

        // Marking it paid puts 25,000 into pending principal, so another 10,000 would pass the
        // limit after this investment.
        lastInvestment().put("status", 1);
        confirm(1001, "", "10000");
        shown(R.id.dialog_two_message, "本次出借后您的待收本金将超过出借限额");
        // The negative button of that dialog still goes on to payment.
        dialog().findViewById(R.id.dialog_two_negativeButton).performClick();
        started(PaymentActivity.class);
        // Only the 25,000 and 10,000 confirms created investments; the risk-test stop and the
        // refused 50 created none.
        assertEquals(before + 2, server.store.investments.size());
    }

    /** Waits for a message dialog whose text starts so (the loading dialog may come and go meanwhile). */
    static void shown(int messageId, String start) throws Exception {
        // All four checks are needed: a dialog exists, is still showing, has the message view and
        // its text starts with the prefix.
        waitFor(start, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && dialog().findViewById(messageId) != null && text(dialog(), messageId).startsWith(start));
    }

    static void refused(String message) throws Exception {
        shown(R.id.dialog_one_message, message);
        // The prefix wait is followed by an exact match, and dismissing the dialog keeps the next
        // shown() from matching this one.
        assertEquals(message, text(dialog(), R.id.dialog_one_message));
        ShadowDialog.getLatestDialog().dismiss();
    }

    @Test
    public void paymentAsksForARechargeUntilACouponCoversTheGapAndPaysOnce() throws Exception {
        // A balance of 19,980 is 20 short of 20,000, and the 50 coupon can cover that.
        Store.User u = investor("13900000813", "19980");
        u.coupons.add(new JSONObject().put("id", 902).put("amount", "50").put("limit_amount", "1000")
                .put("valid_time", "2099-12-31").put("gap", "满1000元可用").put("is_valid", 1).put("status", 1));
        confirm(1001, "", "20000");
        Intent intent = started(PaymentActivity.class);
        assertEquals(1, intent.getIntExtra("index", -1));
        PaymentActivity pay = open(PaymentActivity.class, intent);
        View root = pay.getWindow().getDecorView();
        assertEquals("立即充值", text(root, R.id.fra_input_payment_tvbtn));
        // The button asks for a recharge, and subAmount shows the gap: 20,000 - 19,980 = 20.00.
        assertEquals("20.00", text(root, R.id.fra_input_payment_subAmount));
        unthrottle();
        root.findViewById(R.id.fra_input_payment_tvbtn).performClick();
        Intent recharge = started(XwWebActivity.class);
        // The recharge opens XwWebActivity with input 3 and the same invest_id.
        assertEquals(3, recharge.getIntExtra("input", 0));
        assertEquals(intent.getStringExtra("invest_id"), recharge.getStringExtra("invest_id"));

        root.findViewById(R.id.act_payment_coupon_ll).performClick();
        Intent coupons = started(CouponListActicity.class);
        // A cancelled coupon pick changes nothing, and the button still asks for a recharge.
        shadowOf(pay).receiveResult(coupons, Activity.RESULT_CANCELED, null);
        assertEquals("立即充值", text(root, R.id.fra_input_payment_tvbtn));
        root.findViewById(R.id.act_payment_coupon_ll).performClick();
        shadowOf(pay).receiveResult(started(CouponListActicity.class), 800, new Intent().putExtra("select_id", 902));
        // With the coupon the charge is 19,950, within 19,980, so the button switches to pay and
        // the recharge row goes.
        waitFor("paid from the balance", () -> "立即支付".equals(text(root, R.id.fra_input_payment_tvbtn)));
        assertEquals(View.GONE, root.findViewById(R.id.act_payment_recharge_ll).getVisibility());

        unthrottle();
        root.findViewById(R.id.fra_input_payment_tvbtn).performClick();
        started(PayFinishActivity.class);
        // Paying leaves 19,980 - 19,950 = 30.
        assertEquals(0, new BigDecimal(30).compareTo(u.balance));
        unthrottle();
        root.findViewById(R.id.fra_input_payment_tvbtn).performClick();
        // A second pay of the same investment is refused, and the balance stays at 30.
        refused("该笔出借已支付");
        assertEquals(0, new BigDecimal(30).compareTo(u.balance));
    }

    @Test
    public void unknownProjectShowsTheMessageAndTheReportTabFollowsTheProject() throws Exception {
        investor("13900000814", "0");
        InvestInformationActivity a = open(InvestInformationActivity.class, new Intent().putExtra("id", 999));
        // An unknown project id gets the server's message in a one-button dialog.
        refused("项目不存在");

        JSONObject p = server.store.project(1004);
        // With finance_report_show 0 the report tab is hidden; finally removes the key so other
        // tests see the project as before.
        p.put("finance_report_show", 0);
        try {
            InvestInformationActivity b = open(InvestInformationActivity.class, new Intent().putExtra("id", 1004));
            View report = b.findViewById(R.id.act_investinformation_blue_tv46_ll);
            waitFor("report tab hidden", () -> report.getVisibility() == View.GONE);
        } finally {
            p.remove("finance_report_show");
        }
    }

    @Test
    public void giftScreenWithoutAnAddressOpensTheAddScreenOnceAndShowsTheNewAddress() throws Exception {
        Store.User u = investor("13900000815", "30000");
        // investor() cleared the addresses, so the gift screen has none to offer.
        confirm(1002, "", "1000");
        InvestJobsTest.pay(started(PaymentActivity.class));
        Intent gift = started(PayFinishActivity.class);
        ActivityController<PayFinishActivity> c = Robolectric.buildActivity(PayFinishActivity.class, gift).setup();
        // With no address, the gift screen starts the add-address screen.
        started(MymeansShippingaddressAddActivity.class);
        HomeJobsTest.settle();
        // After settling, nothing else has been started, so the add screen opened only once.
        assertEquals(null, InvestJobsTest.nextStarted());

        u.addresses.add(new JSONObject().put("id", 7).put("contact_name", "收件人").put("contact_phone", "13900000815")
                .put("default_status", 1).put("contact_address", "宁波市海曙区中山路7号").put("contact_desc", "")
                .put("contact_post_code", ""));
        // Pause and resume make the screen load the addresses again, and the new one appears as
        // the only row.
        c.pause().resume();
        ListView addresses = c.get().findViewById(R.id.fra_pay_send_lv);
        waitFor("new address", () -> addresses.getAdapter() != null && addresses.getAdapter().getCount() == 1);
        // The need toggle is switched off before sending, so the investment records gift_need 0.
        c.get().findViewById(R.id.fra_pay_send_need_iB).performClick();
        c.get().findViewById(R.id.fra_pay_send_tvbtn).performClick();
        waitFor("lending success", () -> "出借成功".equals(text(c.get().findViewById(R.id.act_pay_finish_title), R.id.title_tv)));
        assertEquals(0, lastInvestment().getInt("gift_need"));
    }
}
