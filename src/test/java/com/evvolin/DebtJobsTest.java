/*
 * Drives the debt-transfer screens against the in-process server: the market tab lists the debts
 * on sale, the detail screen opens the amount screen, and a purchase goes from amount and contract
 * through payment to the finish screen. Helpers read debts from server.store, and amount and
 * remain turn stored values into BigDecimal so balances compare by value. Each test starts signed
 * out, and buyer signs in and sets the store fields that allow buying. The last tests open the
 * finish and transfer-listed screens directly and check where their countdowns lead.
 */
package com.evvolin;

import static com.evvolin.HomeJobsTest.launch;
import static com.evvolin.HomeJobsTest.nextStarted;
import static com.evvolin.HomeJobsTest.shownTab;
import static com.evvolin.HomeJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.evvolin.activity.DebtSuccessActivity;
import com.evvolin.activity.DebtsInformationActivity;
import com.evvolin.activity.IndexActivity;
import com.evvolin.activity.InputAmountDebtActivity;
import com.evvolin.activity.InvestInformationActivity;
import com.evvolin.activity.MyDebtInformationActivity;
import com.evvolin.activity.MyDebtsActivity;
import com.evvolin.activity.MyProjectsActivity;
import com.evvolin.activity.PayFinishActivity;
import com.evvolin.activity.PaymentDebtActivity;
import com.evvolin.activity.ShowPdfActivity;
import com.evvolin.adapter.DebtAdapter;
import com.evvolin.framgent.DebtsTransferFragment;
import com.evvolin.stub.Store;
import com.evvolin.util.AppUtils;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The debt-transfer jobs against the stand-in. */
public class DebtJobsTest extends AppTestBase {
    /**
     * Shared by the tests that need a buyer; signIn reuses the stored user of this phone if it
     * exists.
     */
    private static final String PHONE = "13900000901";

    /**
     * Every test begins signed out, including the saved token, so a session left by an earlier
     * test does not leak in.
     */
    @Before
    public void signedOut() {
        AppUtils.loggedIn = false;
        AppUtils.token = "";
        AppUtils.saveToken(RuntimeEnvironment.getApplication(), "");
    }

    /**
     * Looks the debt up by debt_id with a linear scan and returns null if no record matches.
     */
    static JSONObject debt(int id) {
        for (JSONObject d : server.store.debts) {
            if (d.optInt("debt_id") == id) {
                return d;
            }
        }
        return null;
    }

    /**
     * Reads through toString, so a BigDecimal, a number or a string such as "1000" all give the
     * same value.
     */
    static BigDecimal amount(JSONObject row, String key) throws Exception {
        return new BigDecimal(row.get(key).toString());
    }

    /**
     * What is left for sale, for example total 1,000 with 200 sold gives 800.
     */
    static BigDecimal remain(JSONObject d) throws Exception {
        return amount(d, "total").subtract(amount(d, "sold"));
    }

    /** A signed-in user who may buy: depository account opened, risk assessed. */
    static Store.User buyer(String phone, String balance) {
        // The user's store fields are changed after signIn, so the server's replies already see
        // the new status, risk data and balance.
        Store.User u = signIn(phone);
        u.xwStatus = 1;
        u.riskStatus = 1;
        u.riskType = "进取型";
        u.balance = new BigDecimal(balance);
        return u;
    }

    static Intent withId(Class<?> screen, int id) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("id", id);
    }

    static Intent started(String what) throws Exception {
        // A one-element array holds the result, since the lambda cannot assign a local variable;
        // the wait ends once nextStarted returns an intent.
        Intent[] next = new Intent[1];
        waitFor(what, () -> (next[0] = nextStarted()) != null);
        return next[0];
    }

    static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** The amount screen with the estimate shown and its first replies handled. */
    static InputAmountDebtActivity amountScreen(int debtId) throws Exception {
        InputAmountDebtActivity a = Robolectric.buildActivity(InputAmountDebtActivity.class,
                withId(InputAmountDebtActivity.class, debtId)).setup().get();
        // The expected text is computed from the store, so the wait ends only when the screen
        // shows the current remaining amount.
        String remain = Store.money(remain(debt(debtId))) + "元";
        waitFor("estimate", () -> remain.equals(text(a.getWindow().getDecorView(), R.id.act_input_amount_debt_remain_amount)));
        // Settling after the estimate means later replies do not change the screen under the test.
        settle();
        return a;
    }

    /** Taps "立即支付" (the tap is dropped within 5 s of the last one, so that clock is reset first). */
    static void tapPay(Activity payment) throws Exception {
        // Replies in flight are handled before the tap, so the payment screen has its data.
        unthrottle();
        settle();
        payment.findViewById(R.id.fra_pay_payment_tvbtn).performClick();
    }

    @Test
    public void marketTabListsTheDebtsForSale() throws Exception {
        IndexActivity a = launch(new Intent().putExtra("index", 2)).get();
        View tab = shownTab(a).getView();
        assertTrue(shownTab(a) instanceof DebtsTransferFragment);
        assertEquals("项目出让", text(tab, R.id.title_tv));
        ListView list = tab.findViewById(R.id.lv_news);
        // The count is above 2 once data rows are there, since the wrapped adapter also counts its
        // extra views.
        waitFor("debts", () -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
        DebtAdapter adapter = (DebtAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // The inner adapter holds exactly one row per stored debt, in store order.
        assertEquals(server.store.debts.size(), adapter.getCount());
        for (int i = 0; i < adapter.getCount(); i++) {
            JSONObject d = server.store.debts.get(i);
            View row = adapter.getView(i, null, list);
            assertEquals(d.getString("debt_name"), text(row, R.id.item_invest_tv_3));
            assertEquals(Store.money(amount(d, "total")) + "元", text(row, R.id.item_invest_tv_money));
            assertEquals(Store.money(amount(d, "sold")) + "/" + Store.money(amount(d, "total")), text(row, R.id.tv_progressbar));
            // The guarantee view exists only for debts with a non-empty project_guarantee.
            assertEquals(d.getString("project_guarantee").isEmpty(), row.findViewById(R.id.item_invest_tv_4) == null);
        }
        View second = adapter.getView(1, null, list);
        second.findViewById(R.id.item_invest_debt_icon).performClick();
        assertEquals(a.getString(R.string.dialog_discount_notice), text(dialog(), R.id.dialog_one_message));
        // List position 2 is data index 1, so the detail must open the second stored debt.
        list.performItemClick(second, 2, 2);
        Intent detail = nextStarted();
        assertEquals(DebtsInformationActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(server.store.debts.get(1).getInt("debt_id"), detail.getIntExtra("id", 0));
    }

    @Test
    public void debtDetailShowsItsStateAndOpensTheAmountScreen() throws Exception {
        // The risk type is changed after buyer so the detail screen shows it on its risk line.
        buyer(PHONE, "0").riskType = "稳健型";
        DebtsInformationActivity a = Robolectric.buildActivity(DebtsInformationActivity.class,
                withId(DebtsInformationActivity.class, 2002)).setup().get();
        JSONObject d = debt(2002);
        View card = a.findViewById(R.id.act_transfer_information_item1);
        waitFor("detail", () -> d.getString("debt_name").equals(text(card, R.id.item_invest_tv_3)));
        assertEquals(Store.money(remain(d)) + "元", text(a.getWindow().getDecorView(), R.id.act_transferinformation_tv_ll12));
        assertEquals("100.00元", text(a.getWindow().getDecorView(), R.id.act_transferinformation_tv_ll13));
        assertEquals("3", text(a.getWindow().getDecorView(), R.id.act_transferinformation_tv_wantgetcount));
        assertEquals("您的风险类型：稳健型", text(a.getWindow().getDecorView(), R.id.act_transfer_information_risk_level));
        assertEquals("立即受让", text(a.getWindow().getDecorView(), R.id.act_transferinformation_tvbtn));

        // The project item opens the project's detail with fromdebt 1.
        a.findViewById(R.id.act_transfer_information_noguarantee_item2).performClick();
        Intent project = nextStarted();
        assertEquals(InvestInformationActivity.class.getName(), project.getComponent().getClassName());
        assertEquals(d.getInt("project_id"), project.getIntExtra("id", 0));
        assertEquals(1, project.getIntExtra("fromdebt", 0));

        a.findViewById(R.id.act_transferinformation_tvbtn).performClick();
        // The amount screen starts only after a reply, so the test waits for it rather than
        // reading it at once.
        Intent input = started("amount screen");
        assertEquals(InputAmountDebtActivity.class.getName(), input.getComponent().getClassName());
        assertEquals(2002, input.getIntExtra("id", 0));
    }

    @Test
    public void buyingADebtFromAmountAndContractToPayment() throws Exception {
        Store.User u = buyer(PHONE, "50000");
        JSONObject d = debt(2003);
        BigDecimal sold = amount(d, "sold");
        InputAmountDebtActivity a = amountScreen(2003);
        View root = a.getWindow().getDecorView();
        EditText field = a.findViewById(R.id.act_input_amount_debt_investamount_et);
        field.setText("10000");
        // The field regroups the digits as they are typed, turning 10000 into 10,000.
        assertEquals("10,000", field.getText().toString());
        waitFor("real amount", () -> "9,950.00元".equals(text(root, R.id.act_input_amount_debt_realinvestamount_et)));
        // a row that the list hands back for reuse shows the values of its new position
        ListView schedule = a.findViewById(R.id.act_input_amount_debt_lv);
        // The fresh view for position 1 is the reference the reused one must equal.
        View reused = schedule.getAdapter().getView(1, schedule.getAdapter().getView(0, null, schedule), schedule);
        assertEquals(text(schedule.getAdapter().getView(1, null, schedule), R.id.item_4bisection1), text(reused, R.id.item_4bisection1));

        File contract = new File(a.getExternalFilesDir(null), "5.pdf");
        // The contract is downloaded in the background, so the test waits until the file has
        // content.
        waitFor("contract", () -> contract.length() > 0);
        a.findViewById(R.id.act_input_amount_contract).performClick();
        Intent pdf = nextStarted();
        assertEquals(ShowPdfActivity.class.getName(), pdf.getComponent().getClassName());
        assertEquals(contract.getAbsolutePath(), pdf.getStringExtra("pdf"));
        // ISO-8859-1 maps each byte to one character, so the prefix check matches the file's first
        // bytes exactly.
        assertTrue(new String(Files.readAllBytes(contract.toPath()), "ISO-8859-1").startsWith("%PDF"));

        // Without the ticked agreement the first tap only opens a dialog; its positive button
        // ticks the box and starts nothing.
        a.findViewById(R.id.act_input_amount_debt_tvbtn).performClick();
        dialog().findViewById(R.id.dialog_two_positiveButton).performClick();
        assertTrue(((CheckBox) a.findViewById(R.id.act_input_amount_debt_check)).isChecked());
        assertNull(nextStarted());
        a.findViewById(R.id.act_input_amount_debt_tvbtn).performClick();
        Intent pay = started("payment screen");
        assertEquals(PaymentDebtActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(0, pay.getIntExtra("index", -1));
        // The payment screen receives the face amount, 10,000.00, while the real amount paid is
        // 9,950.00.
        assertEquals("10,000.00", pay.getStringExtra("investing_amount"));

        Activity payment = Robolectric.buildActivity(PaymentDebtActivity.class, pay).setup().get();
        settle();
        assertEquals("50,000.00元", text(payment.getWindow().getDecorView(), R.id.fra_pay_payment_totalBalance));
        assertEquals("9,950.00元", text(payment.getWindow().getDecorView(), R.id.fra_pay_payment_real_investamount));
        tapPay(payment);
        Intent finish = started("finish screen");
        assertEquals(PayFinishActivity.class.getName(), finish.getComponent().getClassName());
        assertEquals(2, finish.getIntExtra("index", -1));
        JSONObject bought = server.store.investment(Integer.parseInt(finish.getStringExtra("invest_id")));
        assertEquals(pay.getStringExtra("invest_id"), finish.getStringExtra("invest_id"));
        assertEquals(1, bought.getInt("status"));
        assertEquals(u.id, bought.getInt("user_id"));
        // compareTo is used because BigDecimal.equals also compares scale; the buyer pays the real
        // amount, 50,000 − 9,950 = 40,050.
        assertEquals(0, new BigDecimal("40050").compareTo(u.balance));
        // Sold grows by the face value 10,000, not by the 9,950 paid.
        assertEquals(0, sold.add(new BigDecimal(10000)).compareTo(amount(d, "sold")));
        assertEquals("9,950.00", u.flows.get(u.flows.size() - 1).getString("amount"));
    }

    @Test
    public void debtBoughtCountdownThenTheHolding() throws Exception {
        Intent fromPayment = new Intent(RuntimeEnvironment.getApplication(), PayFinishActivity.class)
                .putExtra("index", 2).putExtra("invest_id", "5123");
        PayFinishActivity a = Robolectric.buildActivity(PayFinishActivity.class, fromPayment).setup().get();
        settle();
        assertEquals("受让成功", text(a.findViewById(R.id.act_pay_finish_title), R.id.title_tv));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // After 30 seconds of looper time the countdown text still reads 29 or 30 seconds, and no
        // screen has started yet.
        assertTrue(text(a.getWindow().getDecorView(), R.id.fra_pay_finish_debt_timer).matches("（(29|30)秒后自动跳转到我的账户，"));
        assertNull(nextStarted());
        // Another 31 seconds pass the countdown, which then opens the holding with the invest_id
        // extra as a number and closes the finish screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        Intent holding = nextStarted();
        assertEquals(MyDebtInformationActivity.class.getName(), holding.getComponent().getClassName());
        assertEquals(5123, holding.getIntExtra("invest_id", 0));
        assertTrue(a.isFinishing());

        // The same screen opened through a link reads status and invest_id from the URI, and its
        // jump button opens the holding at once.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("evvolin://investsuccess?status=2&invest_id=5124"));
        PayFinishActivity b = Robolectric.buildActivity(PayFinishActivity.class, link).setup().get();
        settle();
        b.findViewById(R.id.fra_pay_finish_debt_jump).performClick();
        assertEquals(5124, nextStarted().getIntExtra("invest_id", 0));
    }

    @Test
    public void transferListedNoticeThenMyDebtsOrMyProjects() throws Exception {
        Intent fromSale = new Intent(RuntimeEnvironment.getApplication(), DebtSuccessActivity.class)
                .putExtra("sourse", "debt").putExtra("show", "出让申请已提交，等待受让");
        DebtSuccessActivity a = Robolectric.buildActivity(DebtSuccessActivity.class, fromSale).setup().get();
        assertEquals("出让申请已提交，等待受让", text(a.getWindow().getDecorView(), R.id.act_success_string1));
        // After six seconds of looper time the notice opens the user's debts and closes itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(MyDebtsActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(a.isFinishing());

        DebtSuccessActivity b = Robolectric.buildActivity(DebtSuccessActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DebtSuccessActivity.class).putExtra("sourse", "project")).setup().get();
        // With source project and no show extra the screen shows its own message, and its button
        // opens the user's projects.
        assertEquals("您的出让已上架", text(b.getWindow().getDecorView(), R.id.act_success_string1));
        b.findViewById(R.id.act_success_string3).performClick();
        assertEquals(MyProjectsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
