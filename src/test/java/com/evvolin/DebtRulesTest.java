/*
 * Drives the debt screens (market tab, debt detail, amount entry, payment) in Robolectric against
 * the test server, whose `server.store` holds the users, investments and debts the app reads and
 * changes. Helpers from DebtJobsTest and HomeJobsTest create buyers, open the amount screen and
 * pop started intents. A typical path is detail screen, amount screen, confirm, then either a
 * dialog or PaymentDebtActivity, then pay and the finish screen. Each test starts signed out.
 * Tests that add a listing remove it in `finally`. Assertions check both what the screens show and
 * how balances and statuses in the store changed.
 */
package com.evvolin;

import static com.evvolin.DebtJobsTest.amount;
import static com.evvolin.DebtJobsTest.amountScreen;
import static com.evvolin.DebtJobsTest.buyer;
import static com.evvolin.DebtJobsTest.debt;
import static com.evvolin.DebtJobsTest.dialog;
import static com.evvolin.DebtJobsTest.started;
import static com.evvolin.DebtJobsTest.tapPay;
import static com.evvolin.DebtJobsTest.withId;
import static com.evvolin.HomeJobsTest.nextStarted;
import static com.evvolin.HomeJobsTest.launch;
import static com.evvolin.HomeJobsTest.shownTab;
import static com.evvolin.HomeJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evvolin.activity.DebtsInformationActivity;
import com.evvolin.activity.IndexActivity;
import com.evvolin.activity.InputAmountDebtActivity;
import com.evvolin.activity.LoginActivity;
import com.evvolin.activity.MyProjectInformationActivity;
import com.evvolin.activity.MymeansRiskassessmentActivity;
import com.evvolin.activity.NeedXwActivity;
import com.evvolin.activity.PayFinishActivity;
import com.evvolin.activity.PaymentDebtActivity;
import com.evvolin.activity.XwWebActivity;
import com.evvolin.stub.Store;
import com.evvolin.util.AppUtils;

import java.math.BigDecimal;
import java.net.URI;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The rules the debt jobs rest on: who may buy, what amounts, paying, selling out. */
public class DebtRulesTest extends AppTestBase {
    /**
     * Two separate accounts, so that in the sell-out test the seller's balance can be checked
     * apart from the buyer's.
     */
    private static final String PHONE = "13900000911", SELLER = "13900000912";

    /**
     * Clears the in-memory flag, the in-memory token and the saved token, so a session left by an
     * earlier test's `buyer` call cannot make the detail screen skip the login step.
     */
    @Before
    public void signedOut() {
        AppUtils.loggedIn = false;
        AppUtils.token = "";
        AppUtils.saveToken(RuntimeEnvironment.getApplication(), "");
    }

    /** A debt that a user lists from a holding of the given kind (added to the stand-in's market). */
    private static JSONObject listing(Store.User seller, String kind, int total) throws Exception {
        // The holding is the seller's investment that the debt is listed from. It starts at status
        // 3, and the sell-out test checks that it becomes 4 once the debt is fully bought.
        JSONObject holding = new JSONObject().put("invest_id", server.store.nextId()).put("user_id", seller.id)
                .put("project_id", 1001).put("kind", kind).put("amount", new BigDecimal(total)).put("status", 3);
        // Copies debt 2001 through a `toString` round trip so the shared fixture is not modified.
        // It then gives the copy a fresh id, a total with nothing sold (so the whole total is on
        // offer), the seller, and the link back to the holding.
        JSONObject d = new JSONObject(debt(2001).toString()).put("debt_id", server.store.nextId())
                .put("total", new BigDecimal(total)).put("sold", BigDecimal.ZERO)
                .put("seller_id", seller.id).put("origin_invest_id", holding.getInt("invest_id"));
        // Both adds happen under the store's lock, as the confirm test also does when adding an
        // investment, so readers that lock the store see the holding and the debt together.
        synchronized (server.store) {
            server.store.investments.add(holding);
            server.store.debts.add(d);
        }
        // Callers read `debt_id` and `origin_invest_id` from this object and remove it from
        // `debts` when they finish.
        return d;
    }

    /** The message of the latest dialog if it is a one- or two-button one, else "". */
    private static String message() {
        // The latest dialog can be one that was already dismissed. Callers that need a fresh one
        // therefore also check `isShowing`.
        Dialog d = ShadowDialog.getLatestDialog();
        TextView one = d == null ? null : d.findViewById(R.id.dialog_one_message);
        TextView two = d == null ? null : d.findViewById(R.id.dialog_two_message);
        // The one-button message is preferred over the two-button one. When neither view exists,
        // the empty string makes `equals`/`contains` waits keep polling instead of throwing.
        return one != null ? one.getText().toString() : two != null ? two.getText().toString() : "";
    }

    /**
     * Types the amount, settles so the field's formatting runs, then taps confirm. The result (a
     * dialog or a started screen) is read by the caller.
     */
    private static void submit(InputAmountDebtActivity a, String amount) throws Exception {
        ((EditText) a.findViewById(R.id.act_input_amount_debt_investamount_et)).setText(amount);
        settle();
        a.findViewById(R.id.act_input_amount_debt_tvbtn).performClick();
    }

    @Test
    public void marketOffersARetryAfterAFailedLoadAndHidesItOnceLoaded() throws Exception {
        // Keeps the port so the restarted server answers at the same `baseUrl` the app already
        // uses.
        int port = URI.create(server.baseUrl()).getPort();
        View tab;
        server.stop();
        try {
            // Index 2 opens the market tab. With the server stopped, its load fails and the retry
            // view becomes visible.
            tab = shownTab(launch(new Intent().putExtra("index", 2)).get()).getView();
            waitFor("retry shown", () -> tab.findViewById(R.id.loading_list_bg).getVisibility() == View.VISIBLE);
        } finally {
            // Restarts the server in `finally` so later tests have a server even if the wait times
            // out.
            server.start(port);
        }
        View retry = tab.findViewById(R.id.loading_list_bg);
        ListView list = tab.findViewById(R.id.lv_news);
        retry.performClick();
        // After tapping retry, the list must fill past two rows, and by then the retry view must
        // be gone.
        waitFor("debts", () -> list.getAdapter().getCount() > 2);
        assertEquals(View.GONE, retry.getVisibility());
    }

    @Test
    public void buyingNeedsASessionAndADepositoryAccount() throws Exception {
        // While signed out, the risk-level label shows the logged-out prompt once the detail has
        // loaded. That text is used as the signal that loading has finished.
        DebtsInformationActivity a = Robolectric.buildActivity(DebtsInformationActivity.class,
                withId(DebtsInformationActivity.class, 2001)).setup().get();
        waitFor("detail", () -> "登录后查看您的风险类型".equals(text(a.getWindow().getDecorView(), R.id.act_transfer_information_risk_level)));
        a.findViewById(R.id.act_transferinformation_tvbtn).performClick();
        assertEquals(LoginActivity.class.getName(), started("login").getComponent().getClassName());

        // With a session but `xwStatus` 0, the same button starts NeedXwActivity instead and
        // finishes the detail screen.
        buyer(PHONE, "50000").xwStatus = 0;
        a.findViewById(R.id.act_transferinformation_tvbtn).performClick();
        assertEquals(NeedXwActivity.class.getName(), started("depository").getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void amountFieldKeepsToTheRemainingAmountAndTwoDecimals() throws Exception {
        buyer(PHONE, "0");
        InputAmountDebtActivity a = amountScreen(2004);
        EditText field = a.findViewById(R.id.act_input_amount_debt_investamount_et);
        // A trailing dot is kept and the thousands separator is added. Setting "1234.567" leaves
        // "1,234.", so input with a third decimal is not taken. "99999999" is cut down to debt
        // 2004's total minus sold, as formatted by `Store.money`.
        field.setText("1234.");
        assertEquals("1,234.", field.getText().toString());
        field.setText("1234.567");
        assertEquals("1,234.", field.getText().toString());
        field.setText("99999999");
        assertEquals(Store.money(amount(debt(2004), "total").subtract(amount(debt(2004), "sold"))), field.getText().toString());
    }

    @Test
    public void confirmRefusesTooLittleUnassessedOrOverTheLimit() throws Exception {
        Store.User u = buyer(PHONE, "50000");
        // `riskStatus` 0 means the buyer is not assessed, so a valid amount leads to the
        // assessment dialog rather than to payment.
        u.riskStatus = 0;
        InputAmountDebtActivity a = amountScreen(2001);
        // Each submitting test taps this check control before confirming.
        a.findViewById(R.id.act_input_amount_debt_check).performClick();
        // 50 is below the 100.00 minimum quoted in the expected message.
        submit(a, "50");
        waitFor("minimum", () -> message().equals("受让金额不能低于起投金额100.00元"));

        submit(a, "1000");
        waitFor("risk dialog", () -> message().contains("风险承受能力评估"));
        dialog().findViewById(R.id.dialog_one_positiveButton).performClick();
        // The dialog's single button opens the assessment screen, flagged with `isFirstTime` true.
        Intent test = nextStarted();
        assertEquals(MymeansRiskassessmentActivity.class.getName(), test.getComponent().getClassName());
        assertTrue(test.getBooleanExtra("isFirstTime", false));

        // Now assessed with a risk type, plus an existing 10000 project investment with status 1.
        // A further 15000 then brings up the over-limit dialog.
        u.riskStatus = 1;
        u.riskType = "保守型";
        synchronized (server.store) {
            server.store.investments.add(new JSONObject().put("invest_id", server.store.nextId()).put("user_id", u.id)
                    .put("project_id", 1001).put("kind", "project").put("amount", new BigDecimal(10000)).put("status", 1));
        }
        submit(a, "15000");
        waitFor("limit dialog", () -> message().contains("超过出借限额"));
        // The dialog alone starts nothing. Its negative button is the one that goes on to payment,
        // carrying the amount formatted as "15,000.00".
        assertNull(nextStarted());
        dialog().findViewById(R.id.dialog_two_negativeButton).performClick();
        Intent pay = started("payment after confirming the limit");
        assertEquals(PaymentDebtActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("15,000.00", pay.getStringExtra("investing_amount"));
    }

    @Test
    public void ownListingOffersToCancelItInstead() throws Exception {
        Store.User u = buyer(PHONE, "50000");
        // The buyer lists their own 5000 holding, so buying from it yields the own-listing dialog.
        JSONObject d = listing(u, "project", 5000);
        try {
            InputAmountDebtActivity a = amountScreen(d.getInt("debt_id"));
            a.findViewById(R.id.act_input_amount_debt_check).performClick();
            submit(a, "1000");
            waitFor("own listing", () -> message().contains("本人出让"));
            // The negative button opens the original holding's detail screen, with `invest_id`
            // passed as a string.
            dialog().findViewById(R.id.dialog_two_negativeButton).performClick();
            Intent holding = nextStarted();
            assertEquals(MyProjectInformationActivity.class.getName(), holding.getComponent().getClassName());
            assertEquals(String.valueOf(d.getInt("origin_invest_id")), holding.getStringExtra("invest_id"));

            a.findViewById(R.id.act_input_amount_debt_tvbtn).performClick();
            // The latest dialog may still be the one dismissed above, so the wait also requires it
            // to be showing.
            waitFor("own listing again", () -> message().contains("本人出让") && ShadowDialog.getLatestDialog().isShowing());
            // The positive button returns to the home activity on tab 2 and finishes the amount
            // screen.
            dialog().findViewById(R.id.dialog_two_positiveButton).performClick();
            Intent market = nextStarted();
            assertEquals(IndexActivity.class.getName(), market.getComponent().getClassName());
            assertEquals(2, market.getIntExtra("index", 0));
            assertTrue(a.isFinishing());
        } finally {
            // Removes the debt so later tests' market and dashboard totals do not include it. The
            // holding stays in `investments`.
            server.store.debts.remove(d);
        }
    }

    @Test
    public void shortBalanceGoesToRechargeAndPayingIsRefused() throws Exception {
        // With a balance of 1000, buying 5000 opens the payment screen in mode 1 (recharge). Its
        // `remain_amount` is the price minus the balance.
        Store.User u = buyer(PHONE, "1000");
        InputAmountDebtActivity a = amountScreen(2004);
        a.findViewById(R.id.act_input_amount_debt_check).performClick();
        submit(a, "5000");
        Intent pay = started("payment screen");
        assertEquals(1, pay.getIntExtra("index", -1));
        String price = pay.getStringExtra("real_investamount");
        // The price carries thousands separators, so commas are stripped first. For example,
        // "5,000.00" becomes 5000.00, and minus 1000 gives `Store.money` of 4000.00.
        String missing = Store.money(new BigDecimal(price.replace(",", "")).subtract(new BigDecimal(1000)));
        assertEquals(missing, pay.getStringExtra("remain_amount"));

        // The recharge screen shows the same shortfall. Its button opens XwWebActivity with
        // `input` 4 and the same `invest_id`.
        Activity recharge = Robolectric.buildActivity(PaymentDebtActivity.class, pay).setup().get();
        settle();
        assertEquals(missing, text(recharge.getWindow().getDecorView(), R.id.fra_input_payment_subAmount));
        recharge.findViewById(R.id.fra_input_payment_tvbtn).performClick();
        Intent web = nextStarted();
        assertEquals(XwWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(4, web.getIntExtra("input", 0));
        assertEquals(pay.getStringExtra("invest_id"), web.getStringExtra("invest_id"));

        // The same intent with `index` 0 tries to pay directly. It is refused with the
        // insufficient-balance message, the balance is untouched, and the investment stays at
        // status 0.
        Activity direct = Robolectric.buildActivity(PaymentDebtActivity.class, new Intent(pay).putExtra("index", 0)).setup().get();
        settle();
        tapPay(direct);
        waitFor("refusal", () -> "账户余额不足，请先充值".equals(message()));
        assertEquals(0, new BigDecimal(1000).compareTo(u.balance));
        assertEquals(0, server.store.investment(Integer.parseInt(pay.getStringExtra("invest_id"))).getInt("status"));
        // With the server unreachable, the same tap shows the network error message instead.
        whileServerIsDown(() -> {
            tapPay(direct);
            waitFor("network message", () -> "网络异常，请稍后重试".equals(message()));
        });
    }

    @Test
    public void buyingTheRestPaysTheSellerAndClosesTheDebt() throws Exception {
        // The seller starts at 0 and lists 3000 of kind "debt". The buyer then takes the whole
        // 3000.
        Store.User seller = buyer(SELLER, "0");
        JSONObject d = listing(seller, "debt", 3000);
        try {
            buyer(PHONE, "50000");
            InputAmountDebtActivity a = amountScreen(d.getInt("debt_id"));
            a.findViewById(R.id.act_input_amount_debt_check).performClick();
            submit(a, "3000");
            Intent pay = started("payment screen");
            Activity payment = Robolectric.buildActivity(PaymentDebtActivity.class, pay).setup().get();
            settle();
            tapPay(payment);
            assertEquals(PayFinishActivity.class.getName(), started("finish screen").getComponent().getClassName());
            // `compareTo` ignores scale, so 3000 and 3000.00 both pass. The seller gets exactly
            // the price, and the origin holding moves to status 4.
            assertEquals(0, new BigDecimal("3000").compareTo(seller.balance));
            assertEquals(4, server.store.investment(d.getInt("origin_invest_id")).getInt("status"));

            DebtsInformationActivity detail = Robolectric.buildActivity(DebtsInformationActivity.class,
                    withId(DebtsInformationActivity.class, d.getInt("debt_id"))).setup().get();
            // Reopened, the sold-out debt shows the sold-out label on its button and the all-sold
            // text. Tapping the button then starts no screen.
            waitFor("sold out", () -> "出让成功".equals(text(detail.getWindow().getDecorView(), R.id.act_transferinformation_tvbtn)));
            assertEquals("该项目已全部出让", text(detail.getWindow().getDecorView(), R.id.act_transfer_information_no_repayment_plan));
            detail.findViewById(R.id.act_transferinformation_tvbtn).performClick();
            settle();
            assertNull(nextStarted());
        } finally {
            server.store.debts.remove(d);
        }
    }
}
