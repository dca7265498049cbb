/*
 * Checks the rules and refusals around the account hub, which is IndexActivity opened with index
 * 4, and around the investment pages: which texts and rows appear for a given user state, and
 * which screen each click opens. Helpers imported from PortfolioJobsTest put users, investments
 * and sale listings straight into the store before a screen starts. Those helpers also read
 * launched intents back through nextStarted. The pages fill from server replies, so assertions
 * follow waitFor or waitText rather than running right after start. Tests change shared store
 * records, so the @After hook runs PortfolioJobsTest's cleanup after each one.
 */
package com.evvolin;

import static com.evvolin.PortfolioJobsTest.invest;
import static com.evvolin.PortfolioJobsTest.latestDialog;
import static com.evvolin.PortfolioJobsTest.listed;
import static com.evvolin.PortfolioJobsTest.listingOf;
import static com.evvolin.PortfolioJobsTest.nextStarted;
import static com.evvolin.PortfolioJobsTest.project;
import static com.evvolin.PortfolioJobsTest.rows;
import static com.evvolin.PortfolioJobsTest.sale;
import static com.evvolin.PortfolioJobsTest.sellScreen;
import static com.evvolin.PortfolioJobsTest.start;
import static com.evvolin.PortfolioJobsTest.tab;
import static com.evvolin.PortfolioJobsTest.text;
import static com.evvolin.PortfolioJobsTest.user;
import static com.evvolin.PortfolioJobsTest.waitText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.evvolin.activity.AboutEvvolinActivity;
import com.evvolin.activity.CancelMyDebtActivity;
import com.evvolin.activity.DebtMyprojectActivity;
import com.evvolin.activity.DebtsInformationActivity;
import com.evvolin.activity.IndexActivity;
import com.evvolin.activity.LoginActivity;
import com.evvolin.activity.MyCapitalActivity;
import com.evvolin.activity.MyDebtsActivity;
import com.evvolin.activity.MyOverdueInvestActivity;
import com.evvolin.activity.MyProjectInformationActivity;
import com.evvolin.activity.MyProjectsActivity;
import com.evvolin.activity.MyWarningInvestActivity;
import com.evvolin.activity.XwWebActivity;
import com.evvolin.stub.Store;
import com.evvolin.util.AppUtils;
import com.evvolin.view.AgreementDialog;

import java.math.BigDecimal;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Rules and refusals that the account hub and my investments rest on. */
public class PortfolioRulesTest extends AppTestBase {
    /**
     * Investments and listings made through the shared helpers stay in the store unless removed,
     * so later counts such as listed(..., 0) would see rows left over from an earlier test.
     */
    @After
    public void removeAdded() {
        // A fresh PortfolioJobsTest instance is enough here because its removeAdded is called
        // without any other setup of that instance.
        new PortfolioJobsTest().removeAdded();
    }

    /**
     * Each call builds, sets up and returns a new hub, so a test can change user fields and call
     * again to see the page for the new state. The decor view is returned so that findViewById
     * searches the whole window.
     */
    static View hub() throws Exception {
        IndexActivity a = Robolectric.buildActivity(IndexActivity.class, new Intent().setClassName("com.evvolin",
                IndexActivity.class.getName()).putExtra("index", 4)).setup().get();
        return a.getWindow().getDecorView();
    }

    @Test
    public void hubRowsFollowTheDepositoryAndRiskState() throws Exception {
        // The returned Store.User is edited in place; xwStatus is set before hub() builds the
        // page, which is when the page reads it.
        Store.User u = user("30");
        u.xwStatus = 0;
        View v = hub();
        // With xwStatus 0 an AgreementDialog appears; waiting for it ensures the page has loaded
        // before its labels are read.
        waitFor("depository prompt", () -> ShadowDialog.getLatestDialog() instanceof AgreementDialog);
        assertEquals("暂未开通银行存管", text(v, R.id.fra_account_xw_bankname));
        assertEquals("立即测评", text(v, R.id.fra_account_risk_btn));
        // With no assessment on record, the risk row opens MymeansRiskassessmentActivity with
        // isFirstTime set to true.
        v.findViewById(R.id.fra_account_risk_rl).performClick();
        Intent risk = nextStarted();
        assertEquals("com.evvolin.activity.MymeansRiskassessmentActivity", risk.getComponent().getClassName());
        assertTrue(risk.getBooleanExtra("isFirstTime", false));
        // An overdue total of 0.00 comes with a row that is not clickable, so there is nothing to
        // drill into.
        assertEquals("0.00", text(v, R.id.fra_account_overdue_amount));
        assertFalse(v.findViewById(R.id.fra_account_overdue_rl).isClickable());

        // The same user with xwStatus 1 needs a second hub, because the first one has already
        // shown its state.
        u.xwStatus = 1;
        View w = hub();
        waitText(w, R.id.fra_account_xw_bankname, () -> "暂未绑定银行卡");
        assertEquals("立即绑卡", text(w, R.id.fra_account_xw_btn));
        w.findViewById(R.id.fra_account_xw_rl).performClick();
        Intent bind = nextStarted();
        assertEquals(XwWebActivity.class.getName(), bind.getComponent().getClassName());
        // The bind-card row opens XwWebActivity with the int extra input set to 6.
        assertEquals(6, bind.getIntExtra("input", -1));
    }

    @Test
    public void hubSignedOutShowsNoAccountAndRowsAskToSignIn() throws Exception {
        // After the user is given a new token from Store.hex(16), the hub loads signed out: a
        // toast, a dash for the amount, and AppUtils.loggedIn false.
        user("31").token = Store.hex(16);
        View v = hub();
        waitText(v, R.id.fra_account_xw_bankname, () -> "请登录查看");
        assertEquals("请登录或注册", ShadowToast.getTextOfLatestToast());
        assertEquals("——", text(v, R.id.fra_account_amount));
        assertFalse(AppUtils.loggedIn);
        // The invest row is one example of a row that sends a signed-out user to LoginActivity
        // instead of its own page.
        v.findViewById(R.id.fra_account_invest_rl).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void emptyListsOfferTheMarkets() throws Exception {
        user("32");
        // This test adds no investments, so the first tab of each list starts empty and shows the
        // placeholder with its jump button.
        MyProjectsActivity projects = start(MyProjectsActivity.class, null);
        View page = tab(projects, 0);
        listed(page, R.id.act_myprojects_lv, 0);
        // The jump button on the empty projects list opens IndexActivity with index 1; the one on
        // the empty debts list passes index 2.
        page.findViewById(R.id.nomessage_jump).performClick();
        Intent market = nextStarted();
        assertEquals(IndexActivity.class.getName(), market.getComponent().getClassName());
        assertEquals(1, market.getIntExtra("index", -1));

        MyDebtsActivity debts = start(MyDebtsActivity.class, null);
        View debtPage = tab(debts, 0);
        listed(debtPage, R.id.fra_mydebts_lv, 0);
        debtPage.findViewById(R.id.nomessage_jump).performClick();
        assertEquals(2, nextStarted().getIntExtra("index", -1));
        // Tab 7 of MyDebtsActivity shows its own no-record text when empty.
        View cancelled = tab(debts, 7);
        listed(cancelled, R.id.fra_mydebts_lv, 0);
        assertEquals("暂无撤单记录", text(cancelled, R.id.fra_mydebts_norecord));
    }

    @Test
    public void deletingTheLastRecordEmptiesTheList() throws Exception {
        // A single investment makes the all-records tab list exactly one row.
        invest(user("40"), project(4, "6个月"), null, 1000, 5, 0);
        View page = tab(start(MyProjectsActivity.class, null), 0);
        ListView all = listed(page, R.id.act_myprojects_lv, 1);
        // Tapping the row's right-hand button removes the record. The page is then awaited at zero
        // rows.
        PortfolioJobsTest.row(all, 0).findViewById(R.id.item_myproject_ordinary_btn_right).performClick();
        listed(page, R.id.act_myprojects_lv, 0);
        // The ListView captured before the delete also reports zero, so the list refreshes in
        // place rather than being replaced.
        assertEquals(0, rows(all).getCount());
    }

    @Test
    public void detailButtonsFollowTheSaleAndOthersInvestmentsAreRefused() throws Exception {
        Store.User u = user("33");
        // A 3000 holding with a sale made by sale(listed, 1000, 1); the detail page then reports
        // 2,000.00元 as the exchange amount and two success records.
        JSONObject listed = invest(u, project(5, "6个月"), null, 3000, 3, 1);
        JSONObject sale = sale(listed, 1000, 1);
        Bundle extras = new Bundle();
        extras.putString("invest_id", String.valueOf(listed.getInt("invest_id")));
        MyProjectInformationActivity a = start(MyProjectInformationActivity.class, extras);
        View v = a.getWindow().getDecorView();
        waitText(v, R.id.act_myproject_information_tvbtn_left, () -> "出让中，查看详情");
        assertEquals("2,000.00元", text(v, R.id.act_myproject_information_invest_exchange_amount));
        ListView records = a.findViewById(R.id.act_myproject_information_debt_success_lv);
        assertEquals(2, records.getAdapter().getCount());
        // While the sale is open, the left button opens DebtsInformationActivity with the sale's
        // debt_id as the id extra. The right button opens CancelMyDebtActivity.
        v.findViewById(R.id.act_myproject_information_tvbtn_left).performClick();
        Intent market = nextStarted();
        assertEquals(DebtsInformationActivity.class.getName(), market.getComponent().getClassName());
        assertEquals(sale.getInt("debt_id"), market.getIntExtra("id", 0));
        v.findViewById(R.id.act_myproject_information_tvbtn_right).performClick();
        assertEquals(CancelMyDebtActivity.class.getName(), nextStarted().getComponent().getClassName());

        // For a holding in project(2, ...), the detail page shows a success status and hides the
        // whole button row.
        JSONObject raising = invest(u, project(2, "6个月"), null, 1000, 1, 0);
        extras.putString("invest_id", String.valueOf(raising.getInt("invest_id")));
        View r = start(MyProjectInformationActivity.class, extras).getWindow().getDecorView();
        waitText(r, R.id.act_myproject_information_invest_result, () -> "状态：出借成功");
        assertEquals(View.GONE, r.findViewById(R.id.act_myproject_information_tvbtn_rl).getVisibility());

        // This investment belongs to user 34. Switching back to user 33 and opening it must
        // produce a refusal dialog.
        JSONObject others = invest(user("34"), project(5, "6个月"), null, 1000, 1, 1);
        user("33");
        // Earlier dialogs are cleared so that latestDialog can only return the refusal.
        ShadowDialog.reset();
        extras.putString("invest_id", String.valueOf(others.getInt("invest_id")));
        start(MyProjectInformationActivity.class, extras);
        Dialog refused = latestDialog("refusal");
        assertEquals("出借记录不存在", text(refused.getWindow().getDecorView(), R.id.dialog_one_message));
    }

    @Test
    public void holdingOfARaisingProjectCannotBeSold() throws Exception {
        Store.User u = user("35");
        JSONObject i = invest(u, project(2, "6个月"), null, 1000, 1, 0);
        // The sell screen for a project(2, ...) holding finishes itself with a toast. The
        // investment's status stays 1.
        DebtMyprojectActivity a = sellScreen(i, "project");
        waitFor("refused", () -> a.isFinishing());
        assertEquals("该笔出借当前不可出让", ShadowToast.getTextOfLatestToast());
        assertEquals(1, i.getInt("status"));
    }

    @Test
    public void discountOutOfRangeOrWithoutTheRightCodeOrPasswordIsRefused() throws Exception {
        Store.User u = user("36");
        // A 10,000 holding. The sell range named in the refusal below, 9,000.00 to 10,000.00, puts
        // 8000 under the lower bound and 9600 inside it.
        JSONObject i = invest(u, project(5, "6个月"), null, 10000, 1, 1);
        DebtMyprojectActivity a = sellScreen(i, "project");
        View right = tab(a, 1);
        waitText(right, R.id.fra_debt_myproject_mext_amount, () -> "10,000.00");
        EditText amount = right.findViewById(R.id.fra_debt_myproject_mext_amount_et);
        // The amount field drops a comma but keeps a lone dot, so typing "," leaves it empty while
        // "." stays as typed.
        amount.setText(",");
        assertEquals("", amount.getText().toString());
        amount.setText(".");
        assertEquals(".", amount.getText().toString());
        amount.setText("8000");
        // An out-of-range amount shows only a dash as the conversion rate.
        assertEquals("——", text(right, R.id.fra_debt_myproject_mext_convertrate));
        ShadowDialog.reset();
        right.findViewById(R.id.fra_debt_myproject_mext_tvbtn).performClick();
        Dialog range = latestDialog("range refused");
        assertEquals("出让金额需在9,000.00元至10,000.00元之间", text(range.getWindow().getDecorView(), R.id.dialog_one_message));
        // After the refusal the second section, right2, stays hidden. The dialog is dismissed so
        // the next wait sees a fresh state.
        assertEquals(View.GONE, right.findViewById(R.id.fra_debt_myproject_right2).getVisibility());
        range.dismiss();

        amount.setText("9600");
        right.findViewById(R.id.fra_debt_myproject_mext_tvbtn).performClick();
        // An amount inside the range makes the quote section visible. Only then can the submit
        // button be pressed.
        waitFor("quote", () -> right.findViewById(R.id.fra_debt_myproject_right2).getVisibility() == View.VISIBLE);
        // unthrottle() is called before every press of the submit button in this test.
        unthrottle();
        right.findViewById(R.id.fra_debt_myproject_tvbtn).performClick();
        // Submitting with no SMS code is refused with a dialog asking for the code.
        assertEquals("请输入您收到的短信验证码！", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_one_message));

        // newSms creates a code for the user's phone. Each try then gets exactly one thing wrong:
        // first the code, then the password. Each try must end in its own error message.
        server.store.newSms(u.phone);
        String[][] tries = {{"000000", u.password, "短信验证码错误"}, {server.store.smsCodes.get(u.phone), "wrong-pass", "登录密码错误"}};
        for (String[] t : tries) {
            ((EditText) right.findViewById(R.id.fra_debt_myproject_sms_code)).setText(t[0]);
            unthrottle();
            right.findViewById(R.id.fra_debt_myproject_tvbtn).performClick();
            latestDialog("confirmation").findViewById(R.id.dialog_web_positiveButton).performClick();
            Dialog password = latestDialog("password");
            ((EditText) password.findViewById(R.id.dialog_edit_text)).setText(t[1]);
            password.findViewById(R.id.dialog_edit_positiveButton).performClick();
            // The error arrives after a server round trip, so the wait is for a showing dialog
            // other than the password dialog.
            waitFor(t[2], () -> ShadowDialog.getLatestDialog() != password && ShadowDialog.getLatestDialog().isShowing());
            assertEquals(t[2], text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_one_message));
            ShadowDialog.getLatestDialog().dismiss();
        }
        // After both refusals there is no listing, the status is unchanged and no activity has
        // been started.
        assertNull(listingOf(i));
        assertEquals(1, i.getInt("status"));
        assertNull(shadowOf(a).peekNextStartedActivity());
    }

    @Test
    public void sellScreenLinksTheRulesOfItsProjectType() throws Exception {
        JSONObject i = invest(user("38"), project(5, "6个月"), null, 10000, 1, 1);
        // Each pair is {project_type, expected rules index}: type 1 leads to AboutEvvolinActivity
        // index 2, and type 2 to index 3. The extra key "sourse" is spelled as the screen reads
        // it.
        for (int[] typeAndPage : new int[][]{{1, 2}, {2, 3}}) {
            Bundle extras = new Bundle();
            extras.putString("invest_id", String.valueOf(i.getInt("invest_id")));
            extras.putInt("project_type", typeAndPage[0]);
            extras.putString("sourse", "project");
            tab(start(DebtMyprojectActivity.class, extras), 0).findViewById(R.id.fra_debt_myproject_rule).performClick();
            Intent rules = nextStarted();
            assertEquals(AboutEvvolinActivity.class.getName(), rules.getComponent().getClassName());
            assertEquals(typeAndPage[1], rules.getIntExtra("index", -1));
        }
    }

    @Test
    public void reusedOverdueAndWarningRowsShowTheirOwnProjectsLabels() throws Exception {
        Store.User u = user("39");
        // Two projects for each of statuses 6 and 8, with property and category 1 and 2. The two
        // rows in each list therefore differ in both labels.
        for (int status : new int[]{6, 8}) {
            for (int k = 1; k <= 2; k++) {
                invest(u, project(status, "3个月").put("project_property", k).put("project_category", k), null, 1000, 1, 2);
            }
        }
        int[] labels = {R.id.item_myproject_ordinary_project_property, R.id.item_myproject_ordinary_project_category};
        for (Class<? extends Activity> type : new Class[]{MyOverdueInvestActivity.class, MyWarningInvestActivity.class}) {
            // Both activities use the same list id, act_myoverdue_lv.
            ListView list = start(type, null).findViewById(R.id.act_myoverdue_lv);
            waitFor(type.getSimpleName(), () -> rows(list).getCount() == 2);
            ListAdapter rows = rows(list);
            // Row 1 is built fresh and row 0 is built separately, then row 0's view is passed back
            // as convertView for position 1. Its labels must turn into row 1's, not keep the
            // values of the recycled view.
            View second = rows.getView(1, null, list), reused = rows.getView(0, null, list);
            String[] before = {text(reused, labels[0]), text(reused, labels[1])};
            rows.getView(1, reused, list);
            for (int k = 0; k < labels.length; k++) {
                assertNotEquals(before[k], text(second, labels[k]));
                assertEquals(text(second, labels[k]), text(reused, labels[k]));
            }
        }
    }

    @Test
    public void cancellingNeedsTheFeeInTheBalance() throws Exception {
        Store.User u = user("37");
        // A sale made by sale(i, 0, 1), with the user's balance at zero.
        JSONObject i = invest(u, project(5, "6个月"), null, 10000, 3, 1);
        JSONObject sale = sale(i, 0, 1);
        Bundle extras = new Bundle();
        extras.putString("invest_id", String.valueOf(i.getInt("invest_id")));
        extras.putString("sourse", "project");
        CancelMyDebtActivity a = start(CancelMyDebtActivity.class, extras);
        View v = a.getWindow().getDecorView();
        // With no balance, the cancel button reads "立即充值" instead of cancelling, and the balance
        // shows 0.00元.
        waitText(v, R.id.act_cancel_mydebt_tvbtn, () -> "立即充值");
        assertEquals("0.00元", text(v, R.id.act_cancel_mydebt_balance));
        v.findViewById(R.id.act_cancel_mydebt_tvbtn).performClick();
        // The button opens MyCapitalActivity with index 1. The sale, the investment status and the
        // balance are all left as they were.
        Intent recharge = nextStarted();
        assertEquals(MyCapitalActivity.class.getName(), recharge.getComponent().getClassName());
        assertEquals(1, recharge.getIntExtra("index", -1));
        assertEquals(1, sale.getInt("debt_status"));
        assertEquals(3, i.getInt("status"));
        assertEquals(0, BigDecimal.ZERO.compareTo(u.balance));
    }
}
