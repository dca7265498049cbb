/*
 * Robolectric tests drive the account hub, the my-projects and my-debts lists, holding details
 * with contract downloads, the sale and sale-cancel screens, the repayment calendar, and the
 * overdue and warning lists against the shared server.store. Helpers seed that store with a fresh
 * user per test, copied projects, market listings, investment rows and sales. Each project and
 * listing they add is kept in added so removeAdded can take it out after the test. Screens are
 * started through Robolectric, and their pages and rows are read with tab, listed and row. Each
 * click is checked by the next started Intent, the latest toast or dialog, or the store rows it
 * changes.
 */
package com.evvolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evvolin.activity.AccountListActivity;
import com.evvolin.activity.CancelMyDebtActivity;
import com.evvolin.activity.DebtMyprojectActivity;
import com.evvolin.activity.DebtSuccessActivity;
import com.evvolin.activity.IndexActivity;
import com.evvolin.activity.MyDebtInformationActivity;
import com.evvolin.activity.MyDebtsActivity;
import com.evvolin.activity.MyOverdueInvestActivity;
import com.evvolin.activity.MyProjectInformationActivity;
import com.evvolin.activity.MyProjectsActivity;
import com.evvolin.activity.MyProjectsRepaymentActivity;
import com.evvolin.activity.MyWarningInvestActivity;
import com.evvolin.activity.PaymentActivity;
import com.evvolin.activity.PaymentDebtActivity;
import com.evvolin.stub.Store;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The account hub and my investments against the stand-in. */
public class PortfolioJobsTest extends AppTestBase {
    /**
     * Each test appends its own two-digit suffix, so no two tests share a user. removeAdded also
     * uses this prefix to find sales that those users listed through the app.
     */
    static final String PHONE = "139000010";
    /** Projects and listings a test added to the shared stand-in; removed after each test. */
    static final List<JSONObject> added = new ArrayList<>();

    @After
    public void removeAdded() {
        // The store's lists are changed only while holding the store's monitor, the same lock the
        // seeding helpers below take.
        synchronized (server.store) {
            // JSONObject does not override equals, so removeAll matches the exact objects that
            // were recorded in added, not look-alike copies.
            server.store.projects.removeAll(added);
            server.store.debts.removeAll(added);
            // Listings the app creates when a holding is sold never pass through added, so they
            // are found by seller instead. seller_id is turned into a users index as id - 1, which
            // works only while user ids equal list position plus one. Listings without seller_id
            // are skipped by the has check before that lookup.
            server.store.debts.removeIf(d -> d.has("seller_id") && server.store.users.get(d.optInt("seller_id") - 1).phone.startsWith(PHONE));
            // Cleared under the lock so the next test starts recording from empty.
            added.clear();
        }
    }

    /** A signed-in user of its own phone, without investments, sales or money. */
    static Store.User user(String suffix) {
        // Signing in with the suffixed phone gives back the same user on every run, so the
        // removals below drop investments and sales that earlier runs left under that phone.
        Store.User u = signIn(PHONE + suffix);
        synchronized (server.store) {
            server.store.investments.removeIf(i -> i.optInt("user_id") == u.id);
            server.store.debts.removeIf(d -> d.optInt("seller_id") == u.id);
        }
        // These resets leave only what the test sets afterwards for the screens to show. xwStatus
        // is set to 1 rather than cleared.
        u.balance = BigDecimal.ZERO;
        u.xwStatus = 1;
        u.banks.clear();
        u.coupons.clear();
        u.messages.clear();
        return u;
    }

    /** A project of the stand-in in the given status, fully financed. */
    static JSONObject project(int status, String duration) throws Exception {
        // Round-tripping through toString gives an independent copy, so the edits below leave
        // store project 0 as it was. Every field not overwritten comes from that project.
        JSONObject p = new JSONObject(server.store.projects.get(0).toString());
        // The fresh id also names the project, e.g. id 57 gives 测试项目57.
        int id = server.store.nextId();
        // With project_rate 12.00, 10,000 earns 100.00 a month, the figure behind several amounts
        // asserted below. total equals invested, so the project is fully financed.
        p.put("id", id).put("project_name", "测试项目" + id).put("project_status", status).put("project_duration", duration)
                .put("project_rate", "12.00").put("total", new BigDecimal(200000)).put("invested", new BigDecimal(200000));
        synchronized (server.store) {
            server.store.projects.add(p);
            added.add(p);
        }
        return p;
    }

    /** A debt for sale of the project, as a seller's listing (seller 0: none). */
    static JSONObject listing(JSONObject p, int total, int sold, int seller, String rate) throws Exception {
        int id = server.store.nextId();
        // debt_rate copies the project's rate, while the rate argument becomes debt_convertrate.
        // debt_status starts at 1, and sold is how much of total buyers already took.
        JSONObject d = new JSONObject().put("debt_id", id).put("project_id", p.getInt("id"))
                .put("debt_name", p.getString("project_name") + "-转" + id).put("project_guarantee", "第三方担保")
                .put("debt_rate", p.getString("project_rate")).put("debt_duration", "90天").put("debt_convert", "0.00元")
                .put("debt_convertrate", rate).put("project_credit_level", 3.0).put("debt_status", 1)
                .put("total", new BigDecimal(total)).put("sold", new BigDecimal(sold)).put("create_time", Store.now());
        // Seller 0 leaves seller_id out, which makes a market listing that belongs to no user and
        // that removeAdded's seller check passes over.
        if (seller != 0) {
            d.put("seller_id", seller);
        }
        synchronized (server.store) {
            server.store.debts.add(d);
            added.add(d);
        }
        return d;
    }

    /** An investment row as the invest and debt flows make them, made some months (and a day) ago. */
    static JSONObject invest(Store.User u, JSONObject p, JSONObject debt, int amount, int status, int monthsAgo) throws Exception {
        // kind is "project" for a direct investment and "debt" when a listing is given. coupon_id
        // is always 0.
        JSONObject i = new JSONObject().put("invest_id", server.store.nextId()).put("user_id", u.id)
                .put("project_id", p.getInt("id")).put("kind", debt == null ? "project" : "debt")
                .put("amount", new BigDecimal(amount)).put("status", status).put("coupon_id", 0)
                .put("invest_time", LocalDateTime.now().minusMonths(monthsAgo).minusDays(1)
                        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        if (debt != null) {
            // Debt purchases also carry the listing's id and a real_amount equal to the amount.
            i.put("debt_id", debt.getInt("debt_id")).put("real_amount", new BigDecimal(amount));
        }
        synchronized (server.store) {
            server.store.investments.add(i);
        }
        return i;
    }

    /** The investment's own sale, listed by its owner; sold is what buyers took of it. */
    static JSONObject sale(JSONObject i, int sold, int debtStatus) throws Exception {
        // The whole investment amount is listed, with its owner as seller and a 1.00% convert
        // rate. origin_invest_id ties the listing to the holding, and listingOf follows that link.
        // debtStatus replaces the 1 that listing set. The tests pair investment status 3 with
        // debt_status 1, status 4 with 3, and a status 1 holding with 4.
        JSONObject p = server.store.project(i.getInt("project_id"));
        return listing(p, i.getInt("amount"), sold, i.getInt("user_id"), "1.00%").put("origin_invest_id", i.getInt("invest_id"))
                .put("debt_status", debtStatus);
    }

    static String id(JSONObject i) {
        // optInt yields 0 when invest_id is absent, so the result is then "0".
        return String.valueOf(i.optInt("invest_id"));
    }

    static String text(View root, int id) {
        // Throws ClassCastException if the view found is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static Intent nextStarted() {
        // Robolectric's getNextStartedActivity removes the intent from the queue and returns null
        // when none is pending, so successive calls see successive starts.
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static <T extends Activity> T start(Class<T> type, Bundle extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // setup() takes the activity through create, start and resume and makes it visible before
        // it is returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static <T extends Activity> T startedFrom(Class<T> type, Intent intent) {
        assertNotNull("nothing started", intent);
        // Both checks run before the activity is built from the same intent, so the extras the app
        // put on it reach the started screen.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The rows of a list, without the pull header. */
    static ListAdapter rows(ListView list) {
        ListAdapter a = list.getAdapter();
        // The wrapper's count and positions include the pull header. Unwrapping makes position 0
        // the first data row and the count that of data rows only.
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    static View row(ListView list, int k) {
        // With no view to recycle, each call builds a new view bound to row k. Clicks on it run
        // the listeners the adapter set on that view.
        return rows(list).getView(k, null, list);
    }

    /** The page of the pager at the position, shown and created. */
    static View tab(Activity a, int position) throws Exception {
        ViewPager pager = a.findViewById(R.id.viewpager);
        // The page is switched without smooth scrolling, and settle runs before its fragment's
        // view is read.
        pager.setCurrentItem(position, false);
        settle();
        // The view is read from the fragment that TitledPagerAdapter.getItem returns for the
        // position, which is the page shown once the pager has created it.
        Fragment f = ((com.evvolin.adapter.TitledPagerAdapter) pager.getAdapter()).getItem(position);
        return f.getView();
    }

    /** Waits for the list to show n rows (or its empty view when n is 0). */
    static ListView listed(View page, int listId, int n) throws Exception {
        ListView list = page.findViewById(listId);
        // With n 0, a zero row count cannot tell a finished empty load from one not yet done, so
        // the empty-list view becoming visible is waited for instead.
        waitFor(n + " rows", () -> n == 0 ? page.findViewById(R.id.nomessage_list_bg).getVisibility() == View.VISIBLE
                : rows(list).getCount() == n);
        return list;
    }

    static void waitText(View root, int id, Callable<String> expected) throws Exception {
        // expected is called once for the label and again on each check.
        waitFor("text " + expected.call(), () -> expected.call().equals(text(root, id)));
    }

    static Dialog latestDialog(String what) throws Exception {
        // getLatestDialog is null before any dialog exists, so that is checked first. A dialog
        // that has been dismissed also does not count.
        waitFor(what, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void hubShowsTheAccountAndItsRowsOpenTheirScreens() throws Exception {
        Store.User u = user("01");
        // Balance, card balance and the investments below add up to the asserted total assets.
        u.balance = new BigDecimal("5000");
        u.cardBalance = new BigDecimal("100");
        u.riskStatus = 1;
        u.riskType = "稳健型";
        // The default card supplies the last four digits 5678 shown on the hub and the code and
        // bank passed on by the xw row.
        u.banks.add(new JSONObject().put("bank_card_id", 1).put("bank_name", "招商银行").put("bank_card_code", "6225880012345678")
                .put("bank_default", 1));
        // Two coupons of different status yield a coupon count of 1, and the one unread message
        // yields a message count of 1.
        u.coupons.add(new JSONObject().put("id", 1).put("status", 1));
        u.coupons.add(new JSONObject().put("id", 2).put("status", 2));
        u.messages.add(new JSONObject().put("read", 0));
        // Project status 5 is a running holding. The second holding, in project status 6, is the
        // one counted as overdue.
        invest(u, project(5, "6个月"), null, 10000, 1, 1);
        invest(u, project(6, "3个月"), null, 2000, 1, 2);

        // The index extra 4 makes IndexActivity open on the account page whose views are read
        // below.
        IndexActivity a = Robolectric.buildActivity(IndexActivity.class, new Intent().setClassName("com.evvolin",
                IndexActivity.class.getName()).putExtra("index", 4)).setup().get();
        // Waiting for the balance lets the other figures, filled from the same load, be read
        // directly.
        waitText(a.getWindow().getDecorView(), R.id.fra_account_amount, () -> "5,000.00");
        View v = a.getWindow().getDecorView();
        assertEquals("12,000.00", text(v, R.id.fra_account_investing_amount));
        // interest still due: 10,000 at 12% for 5 months, 2,000 overdue for 2 and due for 1 month
        assertEquals("560.00", text(v, R.id.fra_account_unsettled_interest));
        // Interest is 100 × 5 + 20 × 3 = 560, and the total adds 5,000 balance + 100 card balance
        // + 12,000 invested + 560 = 17,660.
        assertEquals("总资产*：17,660.00元", text(v, R.id.fra_account_total_amount));
        // The overdue figure is the 2,000 held in the status 6 project. No holding is in project
        // status 8, so the warning figure is 0.00.
        assertEquals("2,000.00", text(v, R.id.fra_account_overdue_amount));
        assertEquals("0.00", text(v, R.id.fra_account_warning_amount));
        assertEquals("1", text(v, R.id.fra_account_coupon_count));
        assertEquals("1", text(v, R.id.fra_account_message_count));
        assertEquals("（尾号：5678）", text(v, R.id.fra_account_xw_bankcardcode));
        assertEquals("风险类型：稳健型", text(v, R.id.fra_account_risk_level));
        assertEquals("重新测评", text(v, R.id.fra_account_risk_btn));
        assertFalse("no dialog over the hub", ShadowDialog.getLatestDialog().isShowing());

        v.findViewById(R.id.fra_account_invest_rl).performClick();
        Intent menu = nextStarted();
        assertEquals(AccountListActivity.class.getName(), menu.getComponent().getClassName());
        // The invest row opens the account list with index 0, the same screen
        // investMenuOpensProjectsTransfersAndRepayments starts directly.
        assertEquals(0, menu.getIntExtra("index", -1));
        // Each entry gives a clicked view id, the simple name of the activity it must open, and
        // the index extra expected. -1 is getIntExtra's default, so it means no index extra.
        Object[][] rows = {{R.id.fra_account_charge, "MyCapitalActivity", 1}, {R.id.fra_account_withdraw, "MyCapitalActivity", 4},
                {R.id.fra_account_mymoney_rl, "AccountListActivity", 1}, {R.id.fra_account_news, "AccountListActivity", 4},
                {R.id.fra_account_risk_rl, "MyMeansActivity", 2}, {R.id.fra_account_coupon_rl, "MyCapitalCouponActivity", -1},
                {R.id.fra_account_overdue_rl, "MyOverdueInvestActivity", -1}};
        for (Object[] row : rows) {
            v.findViewById((Integer) row[0]).performClick();
            Intent next = nextStarted();
            assertEquals("com.evvolin.activity." + row[1], next.getComponent().getClassName());
            assertEquals(row[2], next.getIntExtra("index", -1));
        }
        v.findViewById(R.id.fra_account_xw_rl).performClick();
        Intent xw = nextStarted();
        // The xw row passes the default card's full code and bank name as extras.
        assertEquals("6225880012345678", xw.getStringExtra("bank_card_code"));
        assertEquals("招商银行", xw.getStringExtra("bank_name"));
    }

    @Test
    public void investMenuOpensProjectsTransfersAndRepayments() throws Exception {
        user("02");
        Bundle extras = new Bundle();
        extras.putInt("index", 0);
        // kll 1 shows the kll row and hides the mybags row, as the asserts below check.
        extras.putInt("kll", 1);
        AccountListActivity a = start(AccountListActivity.class, extras);
        settle();
        assertEquals("我的出借", text(a.findViewById(R.id.act_list_account_title), R.id.title_tv));
        assertEquals(View.VISIBLE, a.findViewById(R.id.fra_my_invest_kll).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.fra_my_invest_mybags_rl).getVisibility());
        int[] rows = {R.id.fra_my_invest_myprojects_rl, R.id.fra_my_invest_mydebts_rl, R.id.fra_my_invest_projectsrepayment_rl};
        Class<?>[] opened = {MyProjectsActivity.class, MyDebtsActivity.class, MyProjectsRepaymentActivity.class};
        for (int k = 0; k < rows.length; k++) {
            a.findViewById(rows[k]).performClick();
            assertEquals(opened[k].getName(), nextStarted().getComponent().getClassName());
        }
    }

    /** The right-hand button texts of the rows, in list order. */
    static List<String> buttons(ListView list, int buttonId) {
        // Reads the right-hand button text of every row, in adapter order.
        List<String> texts = new ArrayList<>();
        for (int k = 0; k < rows(list).getCount(); k++) {
            texts.add(text(row(list, k), buttonId));
        }
        return texts;
    }

    @Test
    public void projectTabsListMyInvestmentsByStatus() throws Exception {
        Store.User u = user("03");
        // Nine investments are seeded. The debt purchase on the last line does not appear in the
        // projects list, which therefore shows 8 rows.
        JSONObject listed = invest(u, project(5, "6个月"), null, 3000, 3, 1);
        // The status 3 holding has a listed sale, and the status 4 holding below has a sale fully
        // sold.
        sale(listed, 0, 1);
        JSONObject sold = invest(u, project(5, "6个月"), null, 4000, 4, 1);
        sale(sold, 4000, 3);
        invest(u, project(9, "3个月"), null, 1000, 2, 4);
        invest(u, project(8, "6个月"), null, 1000, 1, 1);
        invest(u, project(6, "6个月"), null, 1000, 1, 2);
        // The only holding in a running project with no sale, so it is the one offered for sale.
        JSONObject sellable = invest(u, project(5, "6个月"), null, 2000, 1, 1);
        invest(u, project(4, "6个月"), null, 1000, 5, 0);
        invest(u, project(2, "6个月"), null, 1000, 0, 0);
        invest(u, project(5, "6个月"), listing(project(5, "6个月"), 5000, 0, 0, "0.00%"), 1000, 1, 1);

        MyProjectsActivity a = start(MyProjectsActivity.class, null);
        ListView all = listed(tab(a, 0), R.id.act_myprojects_lv, 8);
        // The expected button texts run in the list's order. Unpaid, then cancelled, then the
        // sellable holding, the overdue, warning and completed projects, then the sold and the
        // listed sales.
        String[] right = {"立即支付", "删除记录", "项目出让", "逾期处理", "风险预警", "项目完成", "出让成功", "出让中"};
        for (int k = 0; k < right.length; k++) {
            assertEquals(right[k], text(row(all, k), R.id.item_myproject_ordinary_btn_right));
        }
        // Row 2 is the sellable 2,000 holding, which is also the row clicked at the end.
        assertEquals("2,000.00元", text(row(all, 2), R.id.item_myproject_ordinary_invest_amount));
        // 可出让, 出让中, 已出让, 逾期处理, 风险预警, 项目完成: one holding each
        String[] names = {"2,000.00元", "3,000.00元", "4,000.00元", "1,000.00元", "1,000.00元", "1,000.00元"};
        for (int t = 1; t <= 6; t++) {
            View page = tab(a, t);
            ListView list = listed(page, R.id.act_myprojects_lv, 1);
            // The sold-sale tab (3) lays its rows out like debt rows, so its amount sits in the
            // debt amount view.
            int amountId = t == 3 ? R.id.item_mydebts_ordinary_debt_amount : R.id.item_myproject_ordinary_invest_amount;
            assertEquals(a.getClass() + " tab " + t, names[t - 1], text(row(list, 0), amountId));
        }
        row(all, 2).findViewById(R.id.item_myproject_ordinary_btn_right).performClick();
        Intent detail = nextStarted();
        assertEquals(MyProjectInformationActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(id(sellable), detail.getStringExtra("invest_id"));
    }

    @Test
    public void unpaidInvestmentIsPaidAndCancelledOneDeletedFromTheList() throws Exception {
        Store.User u = user("04");
        u.balance = new BigDecimal("20000");
        JSONObject cancelled = invest(u, project(4, "6个月"), null, 1000, 5, 0);
        JSONObject unpaid = invest(u, project(2, "6个月"), null, 1500, 0, 0);
        MyProjectsActivity a = start(MyProjectsActivity.class, null);
        ListView all = listed(tab(a, 0), R.id.act_myprojects_lv, 2);

        // Row 0 is the unpaid status 0 investment.
        row(all, 0).findViewById(R.id.item_myproject_ordinary_btn_right).performClick();
        // The payment screen starts only after some delay, so its start is waited for before it is
        // read.
        waitFor("payment screen", () -> shadowOf(a).peekNextStartedActivity() != null);
        Intent pay = nextStarted();
        assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(id(unpaid), pay.getStringExtra("invest_id"));
        // index 0 marks a project payment. The debt payment case passes 1.
        assertEquals(0, pay.getIntExtra("index", -1));

        // Row 1 is the cancelled status 5 row. Deleting it removes it from the store as well as
        // from the list.
        row(all, 1).findViewById(R.id.item_myproject_ordinary_btn_right).performClick();
        waitFor("deleted", () -> "删除成功".equals(ShadowToast.getTextOfLatestToast()) && rows(all).getCount() == 1);
        assertEquals(null, server.store.investment(cancelled.getInt("invest_id")));
        assertEquals("立即支付", text(row(all, 0), R.id.item_myproject_ordinary_btn_right));
    }

    @Test
    public void projectDetailShowsThePlanAndOpensTheContract() throws Exception {
        Store.User u = user("05");
        // A six-month holding of 10,000 made two months ago: two instalments are past.
        JSONObject i = invest(u, project(5, "6个月"), null, 10000, 1, 2);
        Bundle extras = new Bundle();
        extras.putString("invest_id", id(i));
        MyProjectInformationActivity a = start(MyProjectInformationActivity.class, extras);
        waitText(a.getWindow().getDecorView(), R.id.act_myproject_information_invest_amount, () -> "10,000.00元");
        assertEquals("6", text(a.getWindow().getDecorView(), R.id.act_myproject_information_invest_expect_count));
        // 600.00 is 100.00 a month over the 6 expected instalments.
        assertEquals("600.00元", text(a.getWindow().getDecorView(), R.id.act_myproject_information_invest_expect_income));
        ListView plan = a.findViewById(R.id.act_myproject_information_lv1);
        // The plan adapter returns 7 rows for the 6 instalments.
        assertEquals(7, plan.getAdapter().getCount());
        // After two elapsed months, position 2 shows the paid image and position 3 the unpaid one.
        View second = plan.getAdapter().getView(2, null, plan), third = plan.getAdapter().getView(3, null, plan);
        assertEquals(R.mipmap.item_transfer_information_table_yes, shadowOf(((android.widget.ImageView) second
                .findViewById(R.id.item_4bisection_image)).getDrawable()).getCreatedFromResId());
        assertEquals(R.mipmap.item_transfer_information_table_no, shadowOf(((android.widget.ImageView) third
                .findViewById(R.id.item_4bisection_image)).getDrawable()).getCreatedFromResId());
        // 100.00 is one month's interest, 10,000 × 12% / 12.
        assertEquals("100.00", text(second, R.id.item_4bisection2));

        File pdf = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "invest.pdf");
        // The old file is deleted so the length check below can only be met by a new download.
        pdf.delete();
        View contract = a.findViewById(R.id.act_myproject_information_invest_contract_desc);
        assertEquals("《借款协议》", ((TextView) contract).getText().toString());
        contract.performClick();
        // The first click only starts the download and shows this toast. The second click, after
        // the file exists, opens it.
        assertEquals("合同下载中，请稍后点击查看", ShadowToast.getTextOfLatestToast());
        waitFor("contract file", () -> pdf.length() > 0);
        contract.performClick();
        Intent open = nextStarted();
        assertEquals("application/pdf", open.getType());
        assertSharesFile(pdf, open);
        // ISO-8859-1 maps each byte to one char, so binary PDF bytes turn into a string without
        // decoding errors.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").contains("Investment: " + id(i)));

        TextView sell = a.findViewById(R.id.act_myproject_information_tvbtn);
        assertEquals("项目出让", sell.getText().toString());
        sell.performClick();
        Intent next = nextStarted();
        assertEquals(DebtMyprojectActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(id(i), next.getStringExtra("invest_id"));
        // The extra key is spelled sourse, and "project" tells the sale screen it comes from a
        // project holding.
        assertEquals("project", next.getStringExtra("sourse"));
    }

    @Test
    public void debtTabsListBoughtDebtsAndTheCancelledSales() throws Exception {
        Store.User u = user("06");
        // A seller-less market listing that the four holdings below are bought from.
        JSONObject market = listing(project(5, "6个月"), 50000, 0, 0, "0.00%");
        // Bought debts in projects with status 9, 8 and 6 fill the completed, warning and overdue
        // tabs.
        invest(u, project(9, "6个月"), listing(project(9, "6个月"), 5000, 5000, 0, "0.00%"), 1000, 2, 3);
        invest(u, project(8, "6个月"), listing(project(8, "6个月"), 5000, 0, 0, "0.00%"), 1000, 1, 1);
        invest(u, project(6, "6个月"), listing(project(6, "6个月"), 5000, 0, 0, "0.00%"), 1000, 1, 2);
        JSONObject sold = invest(u, server.store.project(market.getInt("project_id")), market, 4000, 4, 1);
        sale(sold, 4000, 3);
        JSONObject listed = invest(u, server.store.project(market.getInt("project_id")), market, 3000, 3, 1);
        sale(listed, 0, 1);
        JSONObject held = invest(u, server.store.project(market.getInt("project_id")), market, 2000, 1, 1);
        // This holding's sale has debt_status 4, so it shows both as sellable in tab 1 and in the
        // cancelled-sales tab 7.
        sale(held, 0, 4);
        invest(u, server.store.project(market.getInt("project_id")), market, 1000, 0, 0);

        MyDebtsActivity a = start(MyDebtsActivity.class, null);
        // All seven purchases appear, including the unpaid one.
        ListView all = listed(tab(a, 0), R.id.fra_mydebts_lv, 7);
        assertEquals(market.getString("debt_name"), text(row(all, 0), R.id.item_mydebts_ordinary_debt_name));
        String[] amounts = {"2,000.00元", "3,000.00元", "4,000.00元", "1,000.00元", "1,000.00元", "1,000.00元"};
        for (int t = 1; t <= 6; t++) {
            ListView list = listed(tab(a, t), R.id.fra_mydebts_lv, 1);
            assertEquals("tab " + t, amounts[t - 1], text(row(list, 0), R.id.item_mydebts_ordinary_debt_amount));
        }
        // The cancelled-sales row shows the listing's total and the 1.00% rate set by sale.
        ListView cancelled = listed(tab(a, 7), R.id.fra_mydebts_lv, 1);
        View c = row(cancelled, 0);
        assertEquals("2,000.00元", text(c, R.id.item_fra_mydebts_chechan_debt_amount));
        assertEquals("1.00%", text(c, R.id.item_fra_mydebts_chechan_debt_exchange_rate));
        c.findViewById(R.id.item_fra_mydebts_chechan_btn).performClick();
        Intent detail = nextStarted();
        assertEquals(MyDebtInformationActivity.class.getName(), detail.getComponent().getClassName());
        // This screen takes invest_id as an int extra, while the project detail uses a string.
        assertEquals(held.getInt("invest_id"), detail.getIntExtra("invest_id", 0));
    }

    @Test
    public void debtPurchaseIsPaidOrCancelledOneDeletedFromTheList() throws Exception {
        Store.User u = user("07");
        // The balance of 100 is below the 1,000 owed, yet pressing pay still opens the payment
        // screen, which is all that is checked.
        u.balance = new BigDecimal("100");
        JSONObject debt = listing(project(5, "6个月"), 50000, 0, 0, "0.00%");
        JSONObject cancelled = invest(u, server.store.project(debt.getInt("project_id")), debt, 500, 5, 0);
        JSONObject unpaid = invest(u, server.store.project(debt.getInt("project_id")), debt, 1000, 0, 0);
        MyDebtsActivity a = start(MyDebtsActivity.class, null);
        ListView all = listed(tab(a, 0), R.id.fra_mydebts_lv, 2);
        // Row 1 is the cancelled status 5 purchase.
        TextView delete = row(all, 1).findViewById(R.id.item_mydebts_ordinary_btn_right);
        assertEquals("删除记录", delete.getText().toString());
        delete.performClick();
        waitFor("deleted", () -> "删除成功".equals(ShadowToast.getTextOfLatestToast()) && rows(all).getCount() == 1);
        assertEquals(null, server.store.investment(cancelled.getInt("invest_id")));
        TextView pay = row(all, 0).findViewById(R.id.item_mydebts_ordinary_btn_right);
        assertEquals("立即支付", pay.getText().toString());
        pay.performClick();
        waitFor("payment screen", () -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = nextStarted();
        assertEquals(PaymentDebtActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(id(unpaid), next.getStringExtra("invest_id"));
        // index 1 marks a debt payment, and the amount is passed already formatted.
        assertEquals("1,000.00", next.getStringExtra("real_investamount"));
        assertEquals(1, next.getIntExtra("index", -1));
    }

    @Test
    public void debtDetailShowsTheSellerPlanAndBothContracts() throws Exception {
        Store.User seller = user("09");
        seller.realName = "张三";
        seller.idCode = "330102199001011234";
        Store.User u = user("08");
        // The seller's status 3 holding gets a listed sale, and the buyer's purchase below is made
        // from that listing.
        JSONObject debt = sale(invest(seller, project(5, "6个月"), null, 5000, 3, 2), 0, 1);
        JSONObject i = invest(u, server.store.project(debt.getInt("project_id")), debt, 1000, 1, 1);
        Bundle extras = new Bundle();
        extras.putInt("invest_id", i.getInt("invest_id"));
        MyDebtInformationActivity a = start(MyDebtInformationActivity.class, extras);
        View v = a.getWindow().getDecorView();
        waitText(v, R.id.act_mydebt_information_real_name, () -> "张三");
        // The 18-character id code keeps its first 4 and last 4 characters, with 10 asterisks
        // between them.
        assertEquals("3301**********1234", text(v, R.id.act_mydebt_information_id_code));
        assertEquals("1,000.00元", text(v, R.id.act_mydebt_information_invest_real_amount));
        assertEquals("3", text(v, R.id.act_mydebt_information_invest_expect_count));
        assertEquals("《债权转让协议》", text(v, R.id.act_mydebt_information_invest_contract_desc));
        // The two leading spaces are part of the text.
        assertEquals("  《借款协议》", text(v, R.id.act_mydebt_information_invest_origin_contract_desc));

        File pdf = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "origindebt.pdf");
        // Removed first so the wait detects a new download of the original loan contract.
        pdf.delete();
        a.findViewById(R.id.act_mydebt_information_invest_origin_contract_desc).performClick();
        waitFor("original contract", () -> pdf.length() > 0);
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").contains("Loan agreement"));

        a.findViewById(R.id.act_mydebt_information_tvbtn).performClick();
        Intent sell = nextStarted();
        assertEquals(DebtMyprojectActivity.class.getName(), sell.getComponent().getClassName());
        // sourse "debt" tells the sale screen it comes from a debt holding.
        assertEquals("debt", sell.getStringExtra("sourse"));
        assertEquals(id(i), sell.getStringExtra("invest_id"));
    }

    static DebtMyprojectActivity sellScreen(JSONObject i, String source) {
        Bundle extras = new Bundle();
        extras.putString("invest_id", id(i));
        // Sets project_type to 1 and passes the source through the sourse key.
        extras.putInt("project_type", 1);
        extras.putString("sourse", source);
        return start(DebtMyprojectActivity.class, extras);
    }

    /** The holding's listing that the sale put in Store.debts. */
    static JSONObject listingOf(JSONObject i) {
        // Returns the first listing whose origin_invest_id matches, or null. Listings without that
        // key give optInt 0.
        for (JSONObject d : server.store.debts) {
            if (d.optInt("origin_invest_id") == i.optInt("invest_id")) {
                return d;
            }
        }
        return null;
    }

    @Test
    public void holdingIsSoldAtFullPrice() throws Exception {
        Store.User u = user("10");
        JSONObject i = invest(u, project(5, "6个月"), null, 10000, 1, 1);
        DebtMyprojectActivity a = sellScreen(i, "project");
        View left = tab(a, 0);
        waitText(left, R.id.fra_debt_myproject_exchange_amount, () -> "10,000.00元");
        // The fee is 0.5% of 10,000 = 50, and the income is 10,000 − 50 = 9,950.
        assertEquals("50.00元", text(left, R.id.fra_debt_myproject_exchange_fee));
        assertEquals("9,950.00元", text(left, R.id.fra_debt_myproject_debt_income));
        unthrottle();
        left.findViewById(R.id.fra_debt_myproject_tvbtn).performClick();
        waitFor("success screen", () -> shadowOf(a).peekNextStartedActivity() != null);
        // Starts the success screen from the intent the sale produced, so its message uses that
        // intent's extras.
        DebtSuccessActivity done = startedFrom(DebtSuccessActivity.class, nextStarted());
        assertEquals("出让申请已提交，10,000.00元债权已挂牌出让", text(done.getWindow().getDecorView(), R.id.act_success_string1));
        done.findViewById(R.id.act_success_string3).performClick();
        assertEquals(MyProjectsActivity.class.getName(), nextStarted().getComponent().getClassName());
        JSONObject sale = listingOf(i);
        // i is the same object held in store.investments, so status changes made by the server are
        // seen here.
        assertEquals(3, i.getInt("status"));
        assertEquals(u.id, sale.getInt("seller_id"));
        // compareTo ignores scale. total is read through toString so a stored number or string is
        // handled alike.
        assertEquals(0, new BigDecimal("10000").compareTo(new BigDecimal(sale.get("total").toString())));
        assertEquals("0.00%", sale.getString("debt_convertrate"));
        assertEquals(1, sale.getInt("debt_status"));
    }

    @Test
    public void holdingIsSoldAtADiscountWithSmsCodeAndPassword() throws Exception {
        Store.User u = user("11");
        JSONObject i = invest(u, project(5, "6个月"), null, 10000, 1, 1);
        DebtMyprojectActivity a = sellScreen(i, "project");
        View right = tab(a, 1);
        // The discount tab first shows the full 10,000 principal.
        waitText(right, R.id.fra_debt_myproject_mext_amount, () -> "10,000.00");
        EditText amount = right.findViewById(R.id.fra_debt_myproject_mext_amount_et);
        amount.setText("9500");
        // Asking 9,500 for 10,000 gives a rate of (10,000 − 9,500) / 10,000 = 5.00%. The field is
        // regrouped to 9,500.
        waitText(right, R.id.fra_debt_myproject_mext_convertrate, () -> "5.00%");
        assertEquals("9,500", amount.getText().toString());
        right.findViewById(R.id.fra_debt_myproject_mext_tvbtn).performClick();
        waitFor("quote", () -> right.findViewById(R.id.fra_debt_myproject_right2).getVisibility() == View.VISIBLE);
        assertEquals("9,500.00元", text(right, R.id.fra_debt_myproject_debt_convert));
        assertEquals("10,000.00元", text(right, R.id.fra_debt_myproject_original_debt_convert));
        // The income is 9,500 less 0.5% of 9,500 (47.50), which gives 9,452.50.
        assertEquals("9,452.50元", text(right, R.id.fra_debt_myproject_debt_income));

        // Dropping any old code makes the wait below pass only once a new one is sent.
        server.store.smsCodes.remove(u.phone);
        right.findViewById(R.id.fra_debt_myproject_sms_code_tv).performClick();
        waitFor("sms code sent", () -> server.store.smsCodes.containsKey(u.phone));
        ((EditText) right.findViewById(R.id.fra_debt_myproject_sms_code)).setText(server.store.smsCodes.get(u.phone));
        unthrottle();
        right.findViewById(R.id.fra_debt_myproject_tvbtn).performClick();
        // Submitting shows a confirmation first, and its positive button leads to a second,
        // different dialog asking for the password.
        Dialog warn = latestDialog("confirmation");
        warn.findViewById(R.id.dialog_web_positiveButton).performClick();
        Dialog password = latestDialog("password");
        assertTrue(password != warn);
        ((EditText) password.findViewById(R.id.dialog_edit_text)).setText(u.password);
        password.findViewById(R.id.dialog_edit_positiveButton).performClick();
        waitFor("success screen", () -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(DebtSuccessActivity.class.getName(), nextStarted().getComponent().getClassName());
        JSONObject sale = listingOf(i);
        assertEquals("5.00%", sale.getString("debt_convertrate"));
        // The discount recorded on the listing is 10,000 − 9,500 = 500.
        assertEquals("500.00元", sale.getString("debt_convert"));
        assertEquals(3, i.getInt("status"));
    }

    @Test
    public void listedSaleIsCancelledForItsFee() throws Exception {
        Store.User u = user("12");
        u.balance = new BigDecimal("100");
        // A listed holding: investment status 3 whose sale has debt_status 1.
        JSONObject i = invest(u, project(5, "6个月"), null, 10000, 3, 1);
        JSONObject sale = sale(i, 0, 1);
        Bundle extras = new Bundle();
        extras.putString("invest_id", id(i));
        extras.putString("sourse", "project");
        CancelMyDebtActivity a = start(CancelMyDebtActivity.class, extras);
        View v = a.getWindow().getDecorView();
        // The cancel fee is 0.2% of the 10,000 listed, which is 20.
        waitText(v, R.id.act_cancel_mydebt_debt_cancel_fee, () -> "20.00元");
        assertEquals("100.00元", text(v, R.id.act_cancel_mydebt_balance));
        assertEquals("10,000.00元", text(v, R.id.act_cancel_mydebt_exchange_amount));
        unthrottle();
        v.findViewById(R.id.act_cancel_mydebt_tvbtn).performClick();
        waitFor("cancelled", () -> a.isFinishing());
        assertEquals("您的撤单已成功", ShadowToast.getTextOfLatestToast());
        // The fee comes out of the balance, 100 − 20 = 80, and is logged as the latest money flow.
        assertEquals(0, new BigDecimal("80").compareTo(u.balance));
        assertEquals("撤单手续费", u.flows.get(u.flows.size() - 1).getString("source"));
        assertEquals(4, sale.getInt("debt_status"));
        // Cancelling sets the listing to debt_status 4 and returns the holding to status 1.
        assertEquals(1, i.getInt("status"));
    }

    @Test
    public void repaymentCalendarListsRepaidAndDueInstalments() throws Exception {
        Store.User u = user("13");
        // 12,000 over 3 months, two months in: two instalments paid and one due. The unpaid status
        // 0 investment is left out of both tabs.
        invest(u, project(5, "3个月"), null, 12000, 1, 2);
        invest(u, project(2, "3个月"), null, 5000, 0, 0);
        MyProjectsRepaymentActivity a = start(MyProjectsRepaymentActivity.class, null);
        View yes = tab(a, 0);
        ListView repaid = listed(yes, R.id.fra_projects_repayment_yes_lv, 2);
        // Two paid instalments of 120 interest each make 240, with no principal repaid yet.
        assertEquals("合计：2笔    本金：0.00元    利息：240.00元    （不含非保本浮动收益型项目）",
                text(yes, R.id.fra_projects_repayment_yes_all));
        assertEquals("120.00", text(row(repaid, 0), R.id.item_fra_projects_repayment_yes_principal));
        View no = tab(a, 1);
        ListView due = listed(no, R.id.fra_projects_repayment_no_lv, 1);
        // The last instalment returns the 12,000 principal with the final 120 of interest.
        assertEquals("12,120.00", text(row(due, 0), R.id.item_fra_projects_repayment_no_principal));
        assertTrue(text(no, R.id.fra_projects_repayment_no_all).startsWith("合计：1笔    本金：12,000.00元    利息：120.00元"));
    }

    @Test
    public void overdueListTotalsAndOpensTheHolding() throws Exception {
        Store.User u = user("14");
        invest(u, project(6, "3个月"), null, 2000, 1, 2);
        // The bought debt's project has status 7, and the listing below it has no seller.
        JSONObject debt = listing(project(7, "6个月"), 5000, 0, 0, "0.00%");
        JSONObject partly = invest(u, server.store.project(debt.getInt("project_id")), debt, 1000, 1, 2);
        MyOverdueInvestActivity a = start(MyOverdueInvestActivity.class, null);
        ListView list = a.findViewById(R.id.act_myoverdue_lv);
        waitFor("overdue rows", () -> rows(list).getCount() == 2);
        // Position 1 of the list's own adapter, headers included, is the totals row.
        View header = list.getAdapter().getView(1, null, list);
        // 3,000 is the 2,000 project holding plus the 1,000 debt purchase.
        assertEquals("历史逾期本金：3,000.00元", text(header, R.id.item_4bisection1));
        assertEquals("20.00", text(header, R.id.item_4bisection2));
        assertEquals("40.00", text(header, R.id.item_4bisection3));
        View first = row(list, 0);
        // Row 0 is the debt purchase, which is why clicking it opens the debt detail.
        assertEquals("逾期处理，部分还款", text(first, R.id.item_mydebts_ordinary_btn_right));
        assertEquals("40.00元", text(row(list, 1), R.id.item_myproject_ordinary_overdue_remain_amount));
        first.findViewById(R.id.item_mydebts_ordinary_btn_right).performClick();
        Intent next = nextStarted();
        assertEquals(MyDebtInformationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(partly.getInt("invest_id"), next.getIntExtra("invest_id", 0));
    }

    @Test
    public void warningListOpensTheHolding() throws Exception {
        Store.User u = user("15");
        JSONObject i = invest(u, project(8, "6个月"), null, 3000, 1, 1);
        // Only the holding in the status 8 project is listed. The status 5 one is not.
        invest(u, project(5, "6个月"), null, 3000, 1, 1);
        MyWarningInvestActivity a = start(MyWarningInvestActivity.class, null);
        ListView list = a.findViewById(R.id.act_myoverdue_lv);
        waitFor("warning row", () -> rows(list).getCount() == 1);
        View row = row(list, 0);
        assertEquals("风险预警", text(row, R.id.item_myproject_ordinary_btn_right));
        assertEquals("3,000.00元", text(row, R.id.item_myproject_ordinary_invest_amount));
        row.findViewById(R.id.item_myproject_ordinary_btn_right).performClick();
        Intent next = nextStarted();
        assertEquals(MyProjectInformationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(id(i), next.getStringExtra("invest_id"));
    }
}
