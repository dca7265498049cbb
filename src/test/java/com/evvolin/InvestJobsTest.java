/*
 * Robolectric tests for the market and investing flows: the project list, the project page with
 * its tabs, the borrower's other projects, entering an amount, paying and the after-payment
 * screens. The static helpers are shared with InvestRulesTest. They open activities, wait for the
 * activity the app starts next, set up an investor in `server.store`, confirm an amount and pay. A
 * typical flow chains them: investor sets up the user, confirm fills in the amount screen, started
 * takes the PaymentActivity intent, and pay opens it and taps pay. Assertions then read the store
 * directly (balances, coupons, the newest investment) to check what the server recorded.
 */
package com.evvolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evvolin.activity.AboutEvvolinActivity;
import com.evvolin.activity.CouponListActicity;
import com.evvolin.activity.IndexActivity;
import com.evvolin.activity.InputAmountActivity;
import com.evvolin.activity.InvestInformationActivity;
import com.evvolin.activity.MyMeansActivity;
import com.evvolin.activity.MyProjectInformationActivity;
import com.evvolin.activity.OFCInformationActivity;
import com.evvolin.activity.OtherProjectsActivity;
import com.evvolin.activity.PayFinishActivity;
import com.evvolin.activity.PaymentActivity;
import com.evvolin.activity.ShowPdfActivity;
import com.evvolin.framgent.InvestFragment;
import com.evvolin.framgent.InvestmentListFragment;
import com.evvolin.framgent.ItemInformationFragmentforInvestInformationActivity;
import com.evvolin.framgent.OFCFragmentforInvestInformationActivity;
import com.evvolin.framgent.ProjectReportFragment;
import com.evvolin.stub.Store;
import com.evvolin.util.AppUtils;
import com.evvolin.view.PullListView;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The market and investing jobs against the stand-in. */
public class InvestJobsTest extends AppTestBase {
    /**
     * Reads a TextView's text by id under any root view; a missing view or one that is not a
     * TextView throws.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Takes the next start from the application's queue, or null once it is empty; each call
     * removes the intent it returns.
     */
    static Intent nextStarted() {
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits until the app starts an activity of the class (other starts are skipped). */
    static Intent started(Class<?> c) throws Exception {
        // A one-element array, because the lambda can only write into an effectively final holder.
        Intent[] found = new Intent[1];
        waitFor(c.getSimpleName(), () -> {
            // Drains the queue on each poll; starts of other classes are consumed and lost, which
            // is why later calls to started cannot see them.
            for (Intent i; (i = nextStarted()) != null; ) {
                if (c.getName().equals(i.getComponent().getClassName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    static <T extends Activity> T open(Class<T> c, Intent intent) {
        // setClassName makes the intent point at the class itself, and setup() runs the activity
        // through create, start and resume so its views exist when it is returned.
        return Robolectric.buildActivity(c, intent.setClassName("com.evvolin", c.getName())).setup().get();
    }

    /** A user who has opened the custody account and taken the risk test, with cash. */
    static Store.User investor(String phone, String balance) {
        // The fields below are set on the store's user object, and the server reads them when it
        // replies; clearing the coupons and addresses makes the user start with none, whatever
        // signIn returned.
        Store.User u = signIn(phone);
        u.xwStatus = 1;
        u.riskStatus = 1;
        u.riskType = "稳健型";
        u.balance = new BigDecimal(balance);
        u.coupons.clear();
        u.addresses.clear();
        return u;
    }

    /** Enters the amount on the amount screen of the project, agrees and confirms. */
    static InputAmountActivity confirm(int projectId, String ofcId, String amount) throws Exception {
        // Waiting for the rate text means the project's estimate has arrived before the amount is
        // typed over the prefilled one.
        InputAmountActivity a = open(InputAmountActivity.class, new Intent().putExtra("id", projectId).putExtra("ofc_id", ofcId));
        waitFor("estimate", () -> !text(a.getWindow().getDecorView(), R.id.act_input_amount_rate).isEmpty());
        ((EditText) a.findViewById(R.id.act_input_amount_investamount_et)).setText(amount);
        ((CheckBox) a.findViewById(R.id.act_input_amount_check)).setChecked(true);
        // Only the tap is made; callers wait for the dialog or started activity that follows.
        a.findViewById(R.id.act_input_amount_tvbtn).performClick();
        return a;
    }

    static JSONObject lastInvestment() {
        // The newest investment is the last one appended; on an empty list this throws
        // IndexOutOfBoundsException.
        return server.store.investments.get(server.store.investments.size() - 1);
    }

    static void pull(PullListView list) {
        // All three events share one timestamp; a drag of 2000 px down at x = 10 is enough to pass
        // the list's pull-to-refresh threshold.
        long t = SystemClock.uptimeMillis();
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 0, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 2000, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 2000, 0));
    }

    static void scrollToEnd(PullListView list) throws Exception {
        // Selecting the last row moves the list to its end, and settle() lets the selection take
        // effect first.
        list.setSelection(list.getCount() - 1);
        settle();
        // No real fling takes place, so the IDLE scroll state is reported by hand; the list acts
        // on that state when it reaches the end.
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** Pays the investment on the payment screen the amount screen opened. */
    static PaymentActivity pay(Intent payment) throws Exception {
        PaymentActivity p = open(PaymentActivity.class, payment);
        // unthrottle() comes right before the pay tap, as it does before every pay tap in these
        // tests.
        unthrottle();
        p.findViewById(R.id.fra_input_payment_tvbtn).performClick();
        return p;
    }

    static <T extends android.app.Fragment> T fragment(Activity a, Class<T> c) {
        // Returns the first fragment of the class in the platform FragmentManager, or null when
        // none is attached.
        for (android.app.Fragment f : a.getFragmentManager().getFragments()) {
            if (c.isInstance(f)) {
                return c.cast(f);
            }
        }
        return null;
    }

    static String loaded(View root, int webViewId) {
        ShadowWebView.LoadDataWithBaseURL data = shadowOf((WebView) root.findViewById(webViewId)).getLastLoadDataWithBaseURL();
        // Returns "" when the WebView has had no loadDataWithBaseURL call yet, so waits can call
        // contains() without a null check.
        return data == null ? "" : data.data;
    }

    static InvestFragment market(IndexActivity a) {
        // Same search as fragment(), kept for the market tab of IndexActivity.
        for (android.app.Fragment f : a.getFragmentManager().getFragments()) {
            if (f instanceof InvestFragment) {
                return (InvestFragment) f;
            }
        }
        return null;
    }

    @Test
    public void marketListPagesRefreshesAndOpensAProject() throws Exception {
        // Signed out, so the list shows only public data; the "index" extra 1 opens IndexActivity
        // on the market tab.
        AppUtils.loggedIn = false;
        AppUtils.token = "";
        AppUtils.splashState = AppUtils.FLAG_ONE;
        IndexActivity a = open(IndexActivity.class, new Intent().putExtra("index", 1));
        PullListView list = market(a).getView().findViewById(R.id.lv_invest_fra);
        // The adapter has two rows beyond the projects, so project k of the store sits at position
        // k + 1; a first page of 12 gives 14.
        waitFor("page 1", () -> list.getAdapter() != null && list.getAdapter().getCount() == 12 + 2);
        JSONObject p = server.store.projects.get(1);
        // Position 2 is therefore store project 1, which the row's name, rate, duration and button
        // text are checked against.
        View row = list.getAdapter().getView(2, null, list);
        assertEquals(p.getString("project_name"), text(row, R.id.item_invest_tv_3));
        assertEquals(p.getString("project_rate"), text(row, R.id.tv_case21));
        assertEquals(p.getString("project_duration"), text(row, R.id.item_invest_tv_timeline));
        assertEquals("立即出借", text(row, R.id.item_invest_btn_now));

        // Loading more must bring in every remaining project, so the count becomes projects.size()
        // + 2.
        scrollToEnd(list);
        waitFor("page 2", () -> list.getAdapter().getCount() == server.store.projects.size() + 2);
        int done = server.store.projects.size();
        // Position `done` is the last project row (store index done - 1); the test expects that
        // project to be finished, so tapping it only shows a toast.
        list.performItemClick(list.getAdapter().getView(done, null, list), done, done);
        assertEquals("该项目已完成，因保护企业商业秘密和个人隐私不再公示。", ShadowToast.getTextOfLatestToast());
        scrollToEnd(list);
        // One more load at the end finds nothing, and the end-of-list toast appears.
        waitFor("end of list", () -> "没有更多内容".equals(ShadowToast.getTextOfLatestToast()));
        String name = p.getString("project_name");
        // The name is changed in the store so a refresh can be told apart from the cached page;
        // finally restores it for other tests.
        p.put("project_name", name + "（更新）");
        try {
            list.setSelection(0);
            settle();
            pull(list);
            // A pull reloads from page 1, so the count falls back to 12 + 2 and row 2 shows the
            // new name.
            waitFor("refreshed page 1", () -> list.getAdapter().getCount() == 12 + 2
                    && text(list.getAdapter().getView(2, null, list), R.id.item_invest_tv_3).endsWith("（更新）"));
        } finally {
            p.put("project_name", name);
        }

        // The row view from before the refresh still serves for the click; the started intent must
        // carry that project's id.
        list.performItemClick(row, 2, 2);
        assertEquals(p.getInt("id"), started(InvestInformationActivity.class).getIntExtra("id", 0));
    }

    @Test
    public void projectPageShowsTheProjectAndItsFourTabs() throws Exception {
        // A zero balance is enough, since this test never pays.
        Store.User u = investor("13900000802", "0");
        JSONObject p = server.store.project(1003);
        // Adds a paid investment (status 1) of this user in project 1003.
        server.store.investments.add(new JSONObject().put("invest_id", server.store.nextId()).put("user_id", u.id)
                .put("project_id", 1003).put("kind", "project").put("amount", new BigDecimal(5000)).put("status", 1)
                .put("coupon_id", 0).put("invest_time", Store.now()));
        int paid = 0;
        for (JSONObject i : server.store.investments) {
            int status = i.getInt("status");
            // Counts investments of kind "project" in project 1003 with status 1 to 4 inclusive;
            // the report and record tabs must show this count, which is at least 1 with the one
            // added above.
            paid += i.getInt("project_id") == 1003 && "project".equals(i.optString("kind")) && status >= 1 && status <= 4 ? 1 : 0;
        }
        final int records = paid;
        InvestInformationActivity a = open(InvestInformationActivity.class, new Intent().putExtra("id", 1003));
        View card = a.findViewById(R.id.act_invest_information_item);
        waitFor("project", () -> p.getString("project_name").equals(text(card, R.id.item_invest_tv_3)));
        // Money still open = total - invested, formatted by Store.money with the unit appended,
        // e.g. a total of 100000 with 40000 invested shows Store.money(60000) + "元".
        BigDecimal remain = new BigDecimal(p.get("total").toString()).subtract(new BigDecimal(p.get("invested").toString()));
        assertEquals(Store.money(remain) + "元", text(a.getWindow().getDecorView(), R.id.act_investinformation_tv_ll12));
        // The countdown moves while the test runs, so only its shape is checked: days, hours,
        // minutes and seconds as digits.
        assertTrue(text(a.getWindow().getDecorView(), R.id.act_investinformation_tv_ll22).matches("\\d+天\\d+小时\\d+分\\d+秒"));
        assertEquals("您的风险类型：稳健型", text(a.getWindow().getDecorView(), R.id.act_investinformation_risk_level));
        assertEquals("立即出借", text(a.getWindow().getDecorView(), R.id.act_investinformation_tvbtn));
        a.findViewById(R.id.act_investinformation_risk_rl).performClick();
        // The risk row opens MyMeansActivity with index 2, and the limit row opens
        // AboutEvvolinActivity with index 8.
        assertEquals(2, started(MyMeansActivity.class).getIntExtra("index", 0));
        a.findViewById(R.id.act_investinformation_invest_limit_ll).performClick();
        assertEquals(8, started(AboutEvvolinActivity.class).getIntExtra("index", 0));
        String name = p.getString("project_name");
        p.put("project_name", name + "（更新）");
        try {
            // onRefresh is called directly with the refresh_root view, as a pull on the page
            // would; the card must then show the renamed project.
            a.onRefresh(a.findViewById(R.id.refresh_root));
            waitFor("pulled down", () -> text(card, R.id.item_invest_tv_3).endsWith("（更新）"));
        } finally {
            p.put("project_name", name);
        }
        View detail = fragment(a, ItemInformationFragmentforInvestInformationActivity.class).getView();
        // The detail tab's HTML must hold the borrower_record link with this project's id.
        waitFor("detail html", () -> loaded(detail, R.id.fra_item_information_for_act_invest_information_webview)
                .contains("evvolin://borrower_record?id=1003"));

        a.findViewById(R.id.act_investinformation_blue_tv42).performClick();
        // Each tab tap swaps fragments, and settle() lets the transaction finish before the
        // fragment is looked up.
        settle();
        View report = fragment(a, ProjectReportFragment.class).getView();
        waitFor("report", () -> loaded(report, R.id.fra_item_information_for_act_invest_information_webview)
                .contains("出借笔数：" + records));

        a.findViewById(R.id.act_investinformation_blue_tv43).performClick();
        settle();
        ListView ofcs = fragment(a, OFCFragmentforInvestInformationActivity.class).getView().findViewById(R.id.fra_ofc_for_act_invest_information_lv);
        waitFor("ofcs", () -> ofcs.getAdapter().getCount() == server.store.ofcs.size());
        View ofcRow = ofcs.getAdapter().getView(1, null, ofcs);
        ofcRow.findViewById(R.id.item_ofc_btn1).performClick();
        // The button on OFC row 1 makes that OFC the page's choice, kept in a.ofcId as the string
        // of its ofc_id.
        assertEquals(String.valueOf(server.store.ofcs.get(1).getInt("ofc_id")), a.ofcId);
        ofcs.performItemClick(ofcRow, 1, 1);
        // Tapping the row itself opens OFCInformationActivity for the chosen OFC.
        assertEquals(a.ofcId, started(OFCInformationActivity.class).getStringExtra("ofc_id"));

        a.findViewById(R.id.act_investinformation_blue_tv44).performClick();
        settle();
        View list = fragment(a, InvestmentListFragment.class).getView();
        waitFor("records", () -> ("出借记录（共" + records + "笔）").equals(text(list, R.id.fra_investmentlist_for_act_invest_information_title)));
        ListView recordList = list.findViewById(R.id.fra_investmentlist_for_act_invest_information_lv);
        // The row at position `records` is expected to be this user's, with the middle four digits
        // of the phone masked.
        assertEquals("139****0802", text(recordList.getAdapter().getView(records, null, recordList), R.id.item_investment_list_lv_content_tv1));

        a.findViewById(R.id.act_investinformation_tvbtn).performClick();
        // The invest button passes both the project id and the OFC chosen above to the amount
        // screen.
        Intent input = started(InputAmountActivity.class);
        assertEquals(1003, input.getIntExtra("id", 0));
        assertEquals(a.ofcId, input.getStringExtra("ofc_id"));
    }

    @Test
    public void otherProjectsOfTheBorrowerFromTheProjectPageAndItsLink() throws Exception {
        investor("13900000803", "0");
        InvestInformationActivity a = open(InvestInformationActivity.class, new Intent().putExtra("id", 1001));
        View detail = fragment(a, ItemInformationFragmentforInvestInformationActivity.class).getView();
        WebView web = detail.findViewById(R.id.fra_item_information_for_act_invest_information_webview);
        waitFor("detail html", () -> !loaded(detail, web.getId()).isEmpty());
        // Takes the first href in the detail HTML, which is expected to be the borrower link.
        Matcher href = Pattern.compile("href=\"([^\"]+)\"").matcher(loaded(detail, web.getId()));
        assertTrue(href.find());
        // Hands the link to the page's WebViewClient, as a tap on it would, so the app's own URL
        // handling starts the activity.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, href.group(1));
        Intent link = started(OtherProjectsActivity.class);
        assertEquals(1001, link.getIntExtra("id", 0));
        // The link opens OtherProjectsActivity for project 1001 with project_type 1.
        assertEquals(1, link.getIntExtra("project_type", 0));
        a.findViewById(R.id.act_investinformation_tv_ll62).performClick();
        // The row under the card opens the same screen; this intent is then used to open it.
        Intent intent = started(OtherProjectsActivity.class);

        OtherProjectsActivity o = open(OtherProjectsActivity.class, intent);
        int borrower = server.store.project(1001).getInt("borrower_id");
        BigDecimal total = BigDecimal.ZERO;
        java.util.List<Integer> ids = new java.util.ArrayList<>();
        // Sums the totals of every store project with the same borrower_id; the header must show
        // their count and that sum.
        for (JSONObject p : server.store.projects) {
            if (p.getInt("borrower_id") == borrower) {
                total = total.add(new BigDecimal(p.get("total").toString()));
                ids.add(p.getInt("id"));
            }
        }
        PullListView list = o.findViewById(R.id.act_other_projects_lv);
        // The same two extra rows apply here, so the count is the borrower's projects + 2.
        waitFor("projects", () -> list.getAdapter().getCount() == ids.size() + 2);
        assertEquals("累计融资" + ids.size() + "笔，共" + Store.money(total) + "元", text(o.getWindow().getDecorView(), R.id.act_other_projects_allinvestamount));
        assertEquals("该借款人全部融资记录", text(o.findViewById(R.id.act_other_projects_title), R.id.title_tv));
        // Position 0 is not a project, and nothing is checked for it; any start it causes is
        // skipped by started() below.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        View second = list.getAdapter().getView(2, null, list);
        // Position 2 is the borrower's second project, ids.get(1), following the k + 1 layout.
        list.performItemClick(second, 2, 2);
        assertEquals(ids.get(1).intValue(), started(InvestInformationActivity.class).getIntExtra("id", 0));
    }

    @Test
    public void investEntersAnAmountPreviewsReadsTheContractsAndConfirms() throws Exception {
        investor("13900000804", "50000");
        // The balance covers 20,000, and ofc_id "2" is passed so it can be checked on the
        // investment record.
        InputAmountActivity a = open(InputAmountActivity.class, new Intent().putExtra("id", 1001).putExtra("ofc_id", "2"));
        View root = a.getWindow().getDecorView();
        waitFor("estimate", () -> "8.00%".equals(text(root, R.id.act_input_amount_rate)));
        JSONObject p = server.store.project(1001);
        BigDecimal remain = new BigDecimal(p.get("total").toString()).subtract(new BigDecimal(p.get("invested").toString()));
        assertEquals(Store.money(remain) + "元", text(root, R.id.act_input_amount_remain_amount));
        // The screen opens with the project's minimum, 100, already typed into the amount field.
        assertEquals("100.00元", text(root, R.id.act_input_amount_min_invest_amount));
        assertEquals("100", text(root, R.id.act_input_amount_investamount_et));
        ListView schedule = a.findViewById(R.id.act_input_amount_lv);
        // the previews of the prefilled amount are applied in the order they arrive: let them all arrive first
        waitFor("schedule for 100", () -> schedule.getAdapter() != null && schedule.getAdapter().getCount() == 4
                && "100.00".equals(text(schedule.getAdapter().getView(3, null, schedule), R.id.item_4bisection3)));
        // Once the last preview has arrived, settling makes sure no late reply for 100 overwrites
        // the schedule for 20,000 below.
        HomeJobsTest.settle();
        EditText amount = a.findViewById(R.id.act_input_amount_investamount_et);
        amount.setText("20000");
        // The field reformats input with a thousands separator, so "20000" reads back as "20,000".
        assertEquals("20,000", amount.getText().toString());
        waitFor("schedule for 20,000", () -> schedule.getAdapter().getCount() == 4
                && "20,000.00".equals(text(schedule.getAdapter().getView(3, null, schedule), R.id.item_4bisection3)));
        // a row that the list hands back for reuse shows the values of its new position
        assertEquals("20,000.00", text(schedule.getAdapter().getView(3, schedule.getAdapter().getView(0, null, schedule), schedule),
                R.id.item_4bisection3));
        // The expected count and income are the server's values for 20,000 in project 1001.
        assertEquals("3", text(root, R.id.act_input_amount_expect_num));
        assertEquals("399.99元", text(root, R.id.act_input_amount_expect_income));

        // The contract is saved as 4.pdf in the app's external files dir; each poll waits for
        // bytes on disk and then taps to open it.
        File contract = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "4.pdf");
        waitFor("contract", () -> {
            if (contract.length() == 0) {
                return false;
            }
            a.findViewById(R.id.act_input_show_contract).performClick();
            Intent pdf = nextStarted();
            // Each tap yields at most one start per poll, and the wait ends when a start carries
            // this file's path in its "pdf" extra.
            return pdf != null && contract.getPath().equals(pdf.getStringExtra("pdf"));
        });
        // Reading the bytes as ISO-8859-1 maps each byte to one char, so the PDF header can be
        // checked as text.
        assertTrue(new String(Files.readAllBytes(contract.toPath()), "ISO-8859-1").startsWith("%PDF"));
        waitFor("instructions", () -> {
            a.findViewById(R.id.act_input_show_contract2).performClick();
            Intent pdf = nextStarted();
            // The second document is expected to be saved as 11.pdf.
            return pdf != null && pdf.getStringExtra("pdf").endsWith("11.pdf");
        });
        // The viewer must open the saved file without throwing.
        open(ShowPdfActivity.class, new Intent().putExtra("pdf", contract.getPath()));

        // The agreement box was never ticked in this test, so confirm shows the two-button dialog
        // first.
        a.findViewById(R.id.act_input_amount_tvbtn).performClick();
        Dialog agree = ShadowDialog.getLatestDialog();
        agree.findViewById(R.id.dialog_two_positiveButton).performClick();
        // Its positive button ticks the box, and a second confirm goes through.
        assertTrue(((CheckBox) a.findViewById(R.id.act_input_amount_check)).isChecked());
        a.findViewById(R.id.act_input_amount_tvbtn).performClick();
        Intent payment = started(PaymentActivity.class);
        JSONObject i = lastInvestment();
        assertEquals(String.valueOf(i.getInt("invest_id")), payment.getStringExtra("invest_id"));
        // The investment is recorded unpaid (status 0) with the amount, the OFC id, and a
        // PaymentActivity intent carrying the formatted amount.
        assertEquals(0, i.getInt("status"));
        assertEquals(0, new BigDecimal(20000).compareTo(new BigDecimal(i.get("amount").toString())));
        assertEquals("2", i.getString("ofc_id"));
        assertEquals(0, payment.getIntExtra("index", -1));
        assertEquals("20,000.00", payment.getStringExtra("investing_amount"));
    }

    @Test
    public void payFromTheBalanceWithACoupon() throws Exception {
        Store.User u = investor("13900000805", "30000");
        // A coupon worth 50 with limit_amount 1000 and status 1, so it counts as usable for
        // 20,000.
        u.coupons.add(new JSONObject().put("id", 901).put("amount", "50").put("limit_amount", "1000")
                .put("valid_time", "2099-12-31").put("gap", "满1000元可用").put("is_valid", 1).put("status", 1));
        JSONObject p = server.store.project(1001);
        BigDecimal invested = new BigDecimal(p.get("invested").toString());
        confirm(1001, "", "20000");
        // Opens the PaymentActivity intent that confirm caused the app to start.
        PaymentActivity pay = open(PaymentActivity.class, started(PaymentActivity.class));
        View root = pay.getWindow().getDecorView();
        assertEquals("1张优惠券可用", text(root, R.id.fra_input_payment_coupon));
        assertEquals("30,000.00元", text(root, R.id.fra_input_payment_totalBalance));
        pay.findViewById(R.id.act_payment_coupon_ll).performClick();
        Intent coupons = started(CouponListActicity.class);
        assertEquals(String.valueOf(lastInvestment().getInt("invest_id")), coupons.getStringExtra("invest_id"));
        // Result code 800 with "select_id" is what the payment screen reads as a chosen coupon.
        shadowOf(pay).receiveResult(coupons, 800, new Intent().putExtra("select_id", 901));
        // The coupon comes off the charge: 20,000 - 50 = 19,950.00.
        waitFor("coupon applied", () -> "19,950.00元".equals(text(root, R.id.fra_input_payment_investing_amount)));
        assertEquals("抵扣50.00元", text(root, R.id.fra_input_payment_coupon));

        unthrottle();
        pay.findViewById(R.id.fra_input_payment_tvbtn).performClick();
        Intent done = started(PayFinishActivity.class);
        assertEquals(1, done.getIntExtra("index", -1));
        // Only the charge leaves the balance: 30,000 - 19,950 = 10,050.
        assertEquals(0, new BigDecimal("10050").compareTo(u.balance));
        // Once used, the coupon's status is 2; the investment becomes status 1.
        assertEquals(2, u.coupons.get(0).getInt("status"));
        assertEquals(1, lastInvestment().getInt("status"));
        // The project's invested total grows by the full 20,000, not by the 19,950 charged.
        assertEquals(0, invested.add(new BigDecimal(20000)).compareTo(new BigDecimal(p.get("invested").toString())));
        assertEquals("19,950.00", u.flows.get(u.flows.size() - 1).getString("amount"));
    }

    @Test
    public void giftDeliveryAddressAndMessageAfterPaying() throws Exception {
        Store.User u = investor("13900000806", "30000");
        // Two addresses, with the second marked as default.
        for (int id = 1; id <= 2; id++) {
            u.addresses.add(new JSONObject().put("id", id).put("contact_name", "收件人" + id).put("contact_phone", "1390000080" + id)
                    .put("default_status", id == 2 ? 1 : 0).put("contact_address", "杭州市西湖区文三路" + id + "号")
                    .put("contact_desc", "").put("contact_post_code", "310000"));
        }
        confirm(1002, "", "5000");
        pay(started(PaymentActivity.class));
        Intent gift = started(PayFinishActivity.class);
        // For project 1002 the payment finish is started with index 0, the gift delivery screen.
        assertEquals(0, gift.getIntExtra("index", -1));
        PayFinishActivity a = open(PayFinishActivity.class, gift);
        assertEquals("配送", text(a.findViewById(R.id.act_pay_finish_title), R.id.title_tv));
        ListView addresses = a.findViewById(R.id.fra_pay_send_lv);
        waitFor("addresses", () -> addresses.getAdapter() != null && addresses.getAdapter().getCount() == 2);
        // The address and post code are joined by eight spaces.
        assertEquals("杭州市西湖区文三路1号        310000", text(addresses.getAdapter().getView(0, null, addresses), R.id.item_act_invest_send_address));
        // The first address is chosen over the default, so the investment must record
        // gift_address_id 1.
        addresses.performItemClick(addresses.getAdapter().getView(0, null, addresses), 0, 0);
        ((EditText) a.findViewById(R.id.fra_pay_send_message)).setText("工作日送达");
        a.findViewById(R.id.fra_pay_send_tvbtn).performClick();
        // Sending the delivery details turns the screen's title to the success page.
        waitFor("lending success", () -> "出借成功".equals(text(a.findViewById(R.id.act_pay_finish_title), R.id.title_tv)));
        JSONObject i = lastInvestment();
        assertEquals(1, i.getInt("gift_address_id"));
        assertEquals("工作日送达", i.getString("gift_memo"));
        assertEquals(1, i.getInt("gift_need"));
    }

    @Test
    public void afterPayingTheInvestorNamesAnOfcAndSeesThePromotion() throws Exception {
        investor("13900000807", "30000");
        confirm(1001, "2", "2000");
        pay(started(PaymentActivity.class));
        // For project 1001 the finish screen is started with index 1, the page with no gift.
        assertEquals(1, started(PayFinishActivity.class).getIntExtra("index", -1));
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("evvolin://investsuccess?status=1&invest_id=" + lastInvestment().getInt("invest_id")));
        // The deep link resolves to PayFinishActivity through the manifest, and the test opens it
        // that way.
        assertEquals(PayFinishActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        PayFinishActivity a = open(PayFinishActivity.class, link);
        View root = a.getWindow().getDecorView();
        waitFor("promotion", () -> "分享出借喜讯，好友注册即得红包".equals(text(root, R.id.fra_pay_finish_promo_title)));
        // The OFC field shows the ofc_id the investment was confirmed with.
        assertEquals("2", text(root, R.id.fra_pay_finish_ofc_et));
        ListView ofcs = a.findViewById(R.id.fra_pay_finish_lv);
        waitFor("ofcs", () -> ofcs.getAdapter() != null && ofcs.getAdapter().getCount() == server.store.ofcs.size());
        a.findViewById(R.id.fra_pay_relative_weixin).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("分享失败"));

        // Advancing the main looper clock by 180 seconds lets the screen's timed move run, and it
        // starts MyProjectInformationActivity for this investment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180));
        assertEquals(String.valueOf(lastInvestment().getInt("invest_id")), started(MyProjectInformationActivity.class).getStringExtra("invest_id"));

        ((EditText) a.findViewById(R.id.fra_pay_finish_ofc_et)).setText("3");
        // Setting a new OFC writes it onto the investment and returns to IndexActivity with index
        // 4.
        a.findViewById(R.id.fra_pay_finish_setOFC_tvbtn).performClick();
        Intent account = started(IndexActivity.class);
        assertEquals(4, account.getIntExtra("index", -1));
        assertEquals("3", lastInvestment().getString("ofc_id"));
    }
}
