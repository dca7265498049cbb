package com.evvolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvolin.activity.AccountListActivity;
import com.evvolin.activity.FullBankcardSuccessActivity;
import com.evvolin.activity.MyBalanceAmountActivity;
import com.evvolin.activity.MyCapitalActivity;
import com.evvolin.activity.MyCapitalCouponActivity;
import com.evvolin.activity.MyDebtInformationActivity;
import com.evvolin.activity.MyProjectInformationActivity;
import com.evvolin.activity.MycapitalRechargeBangKaActivity;
import com.evvolin.activity.MycapitalRechargeMorenActivity;
import com.evvolin.activity.MycapitalWithdrawBangkaActivity;
import com.evvolin.activity.MymeansBankcardActivity;
import com.evvolin.activity.WithdrawIdcardActivity;
import com.evvolin.activity.WithdrawSuccessActivity;
import com.evvolin.activity.XwWebActivity;
import com.evvolin.activity.success.RechargeSuccessActicity;
import com.evvolin.api.CapitalApi;
import com.evvolin.stub.Store;
import com.evvolin.view.SelectOneActivity;
import com.evvolin.view.camera.CameraActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import butterknife.internal.DebouncingOnClickListener;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The money jobs: funds menu, capital pages, bank cards, ID upload, legacy recharge screens. */
public class MoneyJobsTest extends AppTestBase {

    /** A signed-in stand-in user with no money, cards, depository account or records of other tests. */
    static Store.User fresh(String phone) {
        // signIn runs first so the resets below apply to the signed-in account; zeroing every
        // balance and emptying every list lets later asserts on amounts and row counts start from
        // a known state.
        Store.User u = signIn(phone);
        u.balance = BigDecimal.ZERO;
        u.cardBalance = BigDecimal.ZERO;
        u.bonusBalance = BigDecimal.ZERO;
        u.xwStatus = 0;
        u.banks.clear();
        u.flows.clear();
        u.coupons.clear();
        // The info object is emptied in place through its key iterator, so the user keeps the same
        // JSONObject instance; each key must be taken with next before remove.
        for (Iterator<String> keys = u.info.keys(); keys.hasNext(); ) {
            keys.next();
            keys.remove();
        }
        unthrottle();
        return u;
    }

    /** A fresh user with a depository account, a bound default card and the given balance. */
    static Store.User opened(String phone, String balance) throws Exception {
        Store.User u = fresh(phone);
        u.xwStatus = 1;
        // The last four digits of this number, 2233, are what later tests expect in the bracketed
        // and masked card displays.
        server.money.bind(u, "6222020200112233");
        u.balance = new BigDecimal(balance);
        return u;
    }

    /**
     * A tap on a view bound by ButterKnife, whose listeners share one debounce flag that a post re-arms;
     * the flag is re-armed first, as the frames between a person's taps would.
     */
    static void tap(View v) throws Exception {
        // The field is static, hence the null receiver in setBoolean, and not accessible, hence
        // setAccessible; forcing it true lets clicks made back to back in one test each get
        // through.
        Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.setBoolean(null, true);
        v.performClick();
    }

    /**
     * Extras come as alternating key, value pairs: Integer values go in as ints, Boolean as
     * booleans, and anything else is cast to String, so start(X, "index", 1) puts int 1 under
     * index. An odd number of arguments fails at extras[i + 1], and a value of any other type
     * fails the String cast.
     */
    static <T extends Activity> T start(Class<T> type, Object... extras) {
        Bundle b = new Bundle();
        for (int i = 0; i < extras.length; i += 2) {
            Object v = extras[i + 1];
            if (v instanceof Integer) {
                b.putInt((String) extras[i], (Integer) v);
            } else if (v instanceof Boolean) {
                b.putBoolean((String) extras[i], (Boolean) v);
            } else {
                b.putString((String) extras[i], (String) v);
            }
        }
        return start(type, new Intent().putExtras(b));
    }

    /**
     * Points the Intent at the class inside the app package and runs Robolectric's setup, which
     * takes the activity through create, start and resume before returning it. The Intent is
     * changed in place, so one popped by nextStarted can be passed straight in to follow a launch.
     */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent.setClassName("com.evvolin", type.getName())).setup().get();
    }

    /**
     * The id must name a TextView, or a subclass such as EditText, under root; otherwise the cast
     * or the getText call fails.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Pops one recorded activity launch from the application's shadow, or returns null when none
     * is left; each call consumes a launch, so every launch a test checks must be taken in turn.
     */
    static Intent nextStarted() {
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void assertStarted(Class<?> type, Intent intent) {
        // Fails with the message when no launch was recorded, before the target class name is
        // compared.
        assertNotNull("nothing started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
    }

    static String dialogText(int id) throws Exception {
        // The wait holds until the latest dialog is showing and contains the view, so a dialog not
        // yet shown, or one without that id, keeps it waiting; the text is then read from the
        // dialog window's decor view.
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), id);
    }

    static ListView list(Activity a, int id) {
        return a.findViewById(id);
    }

    /** Row views of a list as the list's adapter makes them. */
    static View row(ListView list, int position) {
        // A null convertView makes the adapter build a new row on each call, so a row is a
        // snapshot of the data at that moment; after a reload the test must call row again to see
        // the change, as the bank card test does.
        return list.getAdapter().getView(position, null, list);
    }

    /** The first TextView under root showing exactly the text, or null. */
    static TextView find(View root, String text) {
        // Depth-first in child order, testing each node before its children; the match is exact,
        // so a label with extra text or spaces around it is not found.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The page the depository web flow shows (what XwWebActivity handed to its WebView). */
    static String page(XwWebActivity a) throws Exception {
        WebView web = a.findViewById(R.id.act_xwweb_webview);
        // The shadow records the last loadDataWithBaseURL call on the WebView; its data field is
        // the HTML the activity built, and the wait covers the time before that call happens.
        waitFor("the depository page", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /** Follows the page's evvolin:// link as the WebView would; returns the Intent the app starts. */
    static Intent followLink(XwWebActivity a, String html) {
        Matcher m = Pattern.compile("href=\"(evvolin://[^\"]+)\"").matcher(html);
        assertTrue(html, m.find());
        WebView web = a.findViewById(R.id.act_xwweb_webview);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, m.group(1)));
        assertTrue(a.isFinishing());
        Intent link = nextStarted();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        return link;
    }

    static String linkTarget(Intent link) {
        // Resolves the link through the package manager, so the result is the activity class the
        // manifest registers for the link, for example IndexActivity at the end of a recharge.
        return RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name;
    }

    static JSONObject invest(Store.User u, int projectId, String kind, String amount, int status, int daysAgo) throws Exception {
        // Builds an investment row with a fresh id from the store; debt_id and coupon_id are
        // fixed, and invest_time is the yyyy-MM-dd form of the date daysAgo days before today
        // followed by a fixed 10:00:00.
        JSONObject i = new JSONObject().put("invest_id", server.store.nextId()).put("user_id", u.id).put("project_id", projectId)
                .put("kind", kind).put("debt_id", 2001).put("amount", amount).put("status", status).put("coupon_id", 0)
                .put("invest_time", LocalDate.now().minusDays(daysAgo) + " 10:00:00");
        // The add holds server.store's monitor, so it cannot interleave with any other code that
        // synchronizes on the store.
        synchronized (server.store) {
            server.store.investments.add(i);
        }
        return i;
    }

    @Test
    public void fundsMenuOpensEachCapitalPage() throws Exception {
        fresh("13900001101");
        // The rows are listed in the order of the index each sends, so row i must start
        // MyCapitalActivity with index i: 0 is daily earnings and 6 is fund flow, the mapping
        // later tests rely on.
        AccountListActivity a = start(AccountListActivity.class, "index", 1);
        int[] rows = {R.id.fra_my_capital_dailyearings_rl, R.id.fra_my_capital_recharge_rl, R.id.fra_my_capital_rechargecard_rl,
                R.id.fra_my_capital_rechargerecords_rl, R.id.fra_my_capital_withdraw_rl, R.id.fra_my_capital_withdrawrecords_rl,
                R.id.fra_my_capital_fundrunningwater_rl};
        String[] titles = {"每日收益", "我要充值", "乐钱充值卡", "充值记录", "我要提现", "提现记录", "资金流水"};
        for (int i = 0; i < rows.length; i++) {
            a.findViewById(rows[i]).performClick();
            Intent page = nextStarted();
            assertStarted(MyCapitalActivity.class, page);
            assertEquals(i, page.getIntExtra("index", -1));
            // Each launched Intent is also started, to check that the page picked by that index
            // shows the title at the same position in titles.
            assertEquals(titles[i], text(start(MyCapitalActivity.class, page).findViewById(android.R.id.content), R.id.act_mycapital_tv_title));
        }
        // The coupon row is not one of the indexed pages and opens its own activity.
        a.findViewById(R.id.fra_my_capital_coupon_rl).performClick();
        assertStarted(MyCapitalCouponActivity.class, nextStarted());
    }

    @Test
    public void dailyEarningsListInterestOfHeldInvestments() throws Exception {
        Store.User u = fresh("13900001102");
        JSONObject p = server.store.project(1003);
        // With 36,500 lent, a yearly rate r in percent spread over 365 days earns 36,500 × r / 100
        // / 365 = r per day, which is why the amount cell is compared with the project rate
        // itself.
        invest(u, 1003, "project", "36,500.00", 1, 3);
        // Same project and date but status 5; the exact count below pins down which of the two
        // investments the page lists.
        invest(u, 1003, "project", "1000", 5, 3);
        MyCapitalActivity a = start(MyCapitalActivity.class, "index", 0);
        ListView list = list(a, R.id.fra_mycapital_dailyearings_lv);
        waitFor("earnings", () -> list.getAdapter().getCount() > 1);
        assertEquals(2 + 3, list.getAdapter().getCount());
        // Row 1 is read as the first earning, the newest; position 0 is not one of the earning
        // rows checked.
        View first = row(list, 1);
        // The newest earning is dated today, three days after the invest_time set above.
        assertEquals(LocalDate.now().toString(), text(first, R.id.item_fra_mycapital_dailyearings_interest_date));
        assertEquals(p.getString("project_rate") + "元", text(first, R.id.item_fra_mycapital_dailyearings_interest_amount));
        assertEquals(p.getString("project_name"), text(first, R.id.item_fra_mycapital_dailyearings_source));
    }

    @Test
    public void rechargeWithTheBoundCardThroughTheDepository() throws Exception {
        Store.User u = opened("13900001103", "100");
        MyCapitalActivity a = start(MyCapitalActivity.class, "index", 1);
        waitFor("balances", () -> "100.00".equals(text(a.findViewById(android.R.id.content), R.id.fra_my_capital_recharge_withdraw_amount)));
        // Only the last four digits of the bound number appear, inside full-width brackets.
        assertEquals("（2233）", text(a.findViewById(android.R.id.content), R.id.fra_mycapital_recharge_bankcardcode));
        assertEquals(u.banks.get(0).getString("bank_name"), text(a.findViewById(android.R.id.content), R.id.fra_mycapital_recharge_bankcard_bank));
        EditText input = a.findViewById(R.id.fra_mycapital_recharge_input);
        input.setText("1234.5");
        // Setting 1234.5 yields 1,234.5: thousands are grouped as the text changes, while the
        // decimal part stays as typed rather than being padded to two places.
        assertEquals("1,234.5", input.getText().toString());
        a.findViewById(R.id.fra_my_capital_recharge_tvbtn).performClick();
        Intent web = nextStarted();
        assertStarted(XwWebActivity.class, web);
        // input 1 selects the recharge flow in XwWebActivity, and the amount is passed on still in
        // its grouped form.
        assertEquals(1, web.getIntExtra("input", -1));
        assertEquals("1,234.5", web.getStringExtra("chargeAmt"));

        XwWebActivity w = start(XwWebActivity.class, web);
        // Loading the page is what books the recharge on the server: the balance moves from 100 to
        // 100 + 1,234.50 = 1,334.50, and the newest flow entry is the recharge.
        String html = page(w);
        assertTrue(html, html.contains("充值1,234.50元"));
        assertEquals("1,334.50", Store.money(u.balance));
        assertEquals("充值", u.flows.get(0).getString("source"));
        // The page's link ends the recharge flow on IndexActivity.
        assertEquals("com.evvolin.activity.IndexActivity", linkTarget(followLink(w, html)));
    }

    @Test
    public void transferRechargeShowsTheDepositoryAccountAndOpensTheGuide() throws Exception {
        Store.User u = opened("13900001104", "0");
        MyCapitalActivity a = start(MyCapitalActivity.class, "index", 1);
        ((ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(1);
        // The second pager page, set just above, holds the transfer details.
        View root = a.findViewById(android.R.id.content);
        waitFor("remit account", () -> !text(root, R.id.fra_mycapital_recharges_bank_code).isEmpty());
        // The remit account is 62360000 followed by the user id zero-padded to eight digits; id 42
        // gives 6236000000000042.
        assertEquals(String.format("62360000%08d", u.id), text(root, R.id.fra_mycapital_recharges_bank_code));
        assertEquals(u.phone, text(root, R.id.fra_mycapital_recharges_real_name));
        assertEquals("新网银行", text(root, R.id.fra_mycapital_recharges_bank_name));
        // The remit button opens a two-button dialog; confirming it opens the guide image on the
        // server through an ACTION_VIEW Intent.
        a.findViewById(R.id.fra_mycapital_recharges_remit).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.dialog_two_positiveButton).performClick();
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(server.baseUrl() + "img/remit-guide.png", browser.getDataString());
    }

    @Test
    public void redeemARechargeCardWithTheImageCaptcha() throws Exception {
        Store.User u = fresh("13900001105");
        // The first card still held by the server; its key is typed in and its value is the
        // balance expected afterwards.
        String key = server.money.cards.keySet().iterator().next();
        BigDecimal value = server.money.cards.get(key);
        MyCapitalActivity a = start(MyCapitalActivity.class, "index", 2);
        View root = a.findViewById(android.R.id.content);
        ImageView captcha = a.findViewById(R.id.fra_my_capital_rechargecard_verify_code_iv);
        // All three must hold before typing: the zero card balance has loaded, the captcha is
        // shown as a bitmap, and the server holds its answer under card: plus the user's token,
        // which the test reads back rather than solving the image.
        waitFor("card balance and captcha", () -> "0.00元".equals(text(root, R.id.fra_my_capital_rechargecard_card_amount))
                && captcha.getDrawable() instanceof BitmapDrawable && server.store.captchas.containsKey("card:" + u.token));
        ((EditText) a.findViewById(R.id.fra_my_capital_rechargecard_key)).setText(key.toLowerCase());
        ((EditText) a.findViewById(R.id.fra_my_capital_rechargecard_verify_code)).setText(server.store.captchas.get("card:" + u.token));
        // The key was typed in lower case; the success asserted next requires it to be accepted
        // anyway.
        a.findViewById(R.id.fra_my_capital_rechargecard_tvbtn).performClick();
        assertEquals("充值成功，" + Store.money(value) + "元已存入充值卡余额", dialogText(R.id.dialog_one_message));
        // BigDecimal equals compares scale as well as value, so the stored card balance must carry
        // the same scale as the card's value.
        assertEquals(value, u.cardBalance);
        // Redeeming removes the card's key, so a card can be used only once.
        assertFalse(server.money.cards.containsKey(key));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_one_positiveButton).performClick();
        // Closing the dialog reloads the card balance and clears the key field.
        waitFor("new balance", () -> (Store.money(value) + "元").equals(text(root, R.id.fra_my_capital_rechargecard_card_amount)));
        assertEquals("", text(root, R.id.fra_my_capital_rechargecard_key));
    }

    @Test
    public void withdrawWithFeePreviewThenSuccessScreenAndRecords() throws Exception {
        Store.User u = opened("13900001106", "500");
        MyCapitalActivity a = start(MyCapitalActivity.class, "index", 4);
        View root = a.findViewById(android.R.id.content);
        waitFor("withdraw info", () -> "500.00".equals(text(root, R.id.fra_mycapital_withdraw_withdraw_amount2)));
        assertEquals("申请提现", text(root, R.id.fra_mycapital_withdraw_tvbtn));
        EditText amount = a.findViewById(R.id.fra_mycapital_withdraw_amount_et);
        amount.setText("100");
        // Entering 100 against a 500 balance previews a 2.00 fee, 100 − 2 = 98.00 arriving and 500
        // − 100 = 400.00 left; the preview is awaited because it shows up only after the text
        // changes.
        waitFor("fee preview", () -> "98.00元".equals(text(root, R.id.fra_mycapital_withdraw_arrivalAmt)));
        assertEquals("2.00元", text(root, R.id.fra_mycapital_withdraw_commission));
        assertEquals("400.00", text(root, R.id.fra_mycapital_withdraw_withdraw_amount));
        a.findViewById(R.id.fra_mycapital_withdraw_tvbtn).performClick();
        Intent web = nextStarted();
        assertStarted(XwWebActivity.class, web);
        // input 2 selects the withdrawal flow, and the amount is passed on exactly as typed.
        assertEquals(2, web.getIntExtra("input", -1));
        assertEquals("100", web.getStringExtra("withdraw_amount"));

        XwWebActivity w = start(XwWebActivity.class, web);
        String html = page(w);
        // Loading the page books the withdrawal; since BigDecimal equals is sensitive to scale,
        // the balance must be exactly 400 with scale 0.
        assertEquals(new BigDecimal("400"), u.balance);
        Intent link = followLink(w, html);
        assertEquals(WithdrawSuccessActivity.class.getName(), linkTarget(link));
        WithdrawSuccessActivity done = start(WithdrawSuccessActivity.class, link);
        assertEquals("提现申请成功", text(done.findViewById(android.R.id.content), R.id.act_success_string1));
        // The success text names the 98.00 that arrives and the card's bank with its last four
        // digits.
        assertEquals("98.00元将转入" + u.banks.get(0).getString("bank_name") + "（尾号2233）",
                text(done.findViewById(android.R.id.content), R.id.act_success_string2));
        // Advancing the main looper clock by six seconds runs whatever the success screen posted
        // with a delay up to then; here that is the launch of the withdraw records page, index 5.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Intent records = nextStarted();
        assertStarted(MyCapitalActivity.class, records);
        assertEquals(5, records.getIntExtra("index", -1));
        MyCapitalActivity r = start(MyCapitalActivity.class, records);
        ListView list = list(r, R.id.fra_my_capital_withdrawrecords_lv);
        waitFor("withdraw record", () -> list.getAdapter().getCount() > 1);
        assertEquals("100.00元", text(row(list, 1), R.id.item_fra_mycapital_withdrawrecords_withdraw_amount));
        assertEquals("提现成功", text(row(list, 1), R.id.item_fra_mycapital_withdrawrecords_withdraw_result));
    }

    @Test
    public void rechargeRecordsListTheDepositoryRecharges() throws Exception {
        opened("13900001107", "0");
        // Each page load books one recharge; the second amount carries a grouping comma, as the
        // recharge screen would pass it.
        page(start(XwWebActivity.class, "input", 1, "chargeAmt", "88"));
        page(start(XwWebActivity.class, "input", 1, "chargeAmt", "1,000"));
        MyCapitalActivity a = start(MyCapitalActivity.class, "index", 3);
        ListView list = list(a, R.id.fra_my_capital_rechargerecords_lv);
        // Two records plus two further rows; data rows start at position 1 with the newest first,
        // so 1,000 comes before 88.
        waitFor("records", () -> list.getAdapter().getCount() == 2 + 2);
        assertEquals("1,000.00元", text(row(list, 1), R.id.item_fra_mycapital_rechragerecords_amount));
        assertEquals("88.00元", text(row(list, 2), R.id.item_fra_mycapital_rechragerecords_amount));
        // Order numbers are CZ followed by digits.
        assertTrue(text(row(list, 2), R.id.item_fra_mycapital_rechragerecords_request_num).matches("CZ\\d+"));
    }

    @Test
    public void fundFlowShowsEachMoveAndOpensItsInvestment() throws Exception {
        Store.User u = fresh("13900001108");
        JSONObject project = invest(u, 1002, "project", "300", 1, 0), debt = invest(u, 1001, "debt", "200", 1, 0);
        // Three moves in order: +1000 as a recharge, then −300 and −200 tied to the two
        // investments by their ids, so the flow rows can link back to them.
        server.store.move(u, new BigDecimal(1000), "充值", "");
        server.store.move(u, new BigDecimal(-300), "出借", project.get("invest_id").toString());
        server.store.move(u, new BigDecimal(-200), "受让", debt.get("invest_id").toString());
        MyCapitalActivity a = start(MyCapitalActivity.class, "index", 6);
        ListView list = list(a, R.id.fra_my_capital_fundrunningwater_lv);
        waitFor("flow", () -> list.getAdapter().getCount() == 3 + 2);
        // Rows run newest first from position 1, so position 3 is the first move, the recharge,
        // and 2 is the project payment; the recharge row's balance is 0 + 1,000 = 1,000.00.
        View in = row(list, 3), out = row(list, 2);
        assertEquals("+ 1,000.00", text(in, R.id.item_fra_mycapital_fundrunningwater_amount));
        assertEquals("1,000.00", text(in, R.id.item_fra_mycapital_fundrunningwater_balance));
        assertEquals("- 300.00", text(out, R.id.item_fra_mycapital_fundrunningwater_amount));
        // Tapping a project payment's source opens the project investment details with invest_id
        // passed as a String extra.
        out.findViewById(R.id.item_fra_mycapital_fundrunningwater_source).performClick();
        Intent detail = nextStarted();
        assertStarted(MyProjectInformationActivity.class, detail);
        assertEquals(project.get("invest_id").toString(), detail.getStringExtra("invest_id"));
        // Row 1, the debt move, opens the debt details instead, and that screen gets invest_id as
        // an int extra.
        row(list, 1).findViewById(R.id.item_fra_mycapital_fundrunningwater_source).performClick();
        detail = nextStarted();
        assertStarted(MyDebtInformationActivity.class, detail);
        assertEquals(debt.getInt("invest_id"), detail.getIntExtra("invest_id", 0));
    }

    @Test
    public void balanceOverviewShowsAmountsAndOpensRechargeCardAndWithdraw() {
        fresh("13900001109");
        // The amounts are passed as preformatted strings, which the page shows with 元 appended.
        MyBalanceAmountActivity a = start(MyBalanceAmountActivity.class, "amount", "1,300.00", "withdraw_amount", "1,000.00",
                "bonus_amount", "100.00", "card_amount", "200.00");
        View root = a.findViewById(android.R.id.content);
        assertEquals("1,300.00元", text(root, R.id.act_my_balance_amount_amount));
        assertEquals("200.00元", text(root, R.id.act_my_balance_amount_card_amount));
        // Each pair is a button and the capital page index it must open, the same indices as the
        // funds menu: 1 recharge, 2 recharge card, 4 withdraw.
        int[][] buttons = {{R.id.act_my_balance_amount_charge, 1}, {R.id.act_my_balance_amount_charge_card, 2}, {R.id.act_my_balance_amount_withdraw, 4}};
        for (int[] b : buttons) {
            a.findViewById(b[0]).performClick();
            Intent page = nextStarted();
            assertStarted(MyCapitalActivity.class, page);
            assertEquals(b[1], page.getIntExtra("index", -1));
        }
    }

    @Test
    public void completeTheCardsBranchOrGoAddACard() throws Exception {
        Store.User u = opened("13900001110", "0");
        JSONObject card = u.banks.get(0);
        // index 1 with the card's details opens the form that completes an existing card; bank_id
        // is the bound card's id, so the server updates that card.
        MycapitalWithdrawBangkaActivity a = start(MycapitalWithdrawBangkaActivity.class, "index", 1, "real_name", "张三",
                "bank_name", card.getString("bank_name"), "bank_card_code", "6222********2233", "bank_id", card.getInt("bank_card_id"));
        View root = a.findViewById(android.R.id.content);
        assertEquals("张三", text(root, R.id.fra_capital_withdraw_full_bankcard_name));
        assertEquals("6222********2233", text(root, R.id.fra_capital_withdraw_full_bankcard_bank_card_code));
        Intent picked = new Intent().putExtra("countryBack", "浙江").putExtra("cityBack", "杭州");
        // Calls the form fragment's result handler directly with request code 202 and province and
        // city extras, skipping the picker screen; the city field then shows province, a space,
        // then city.
        a.getFragmentManager().findFragmentById(R.id.act_capital_withdraw_bangka_framelayout).onActivityResult(202, Activity.RESULT_OK, picked);
        assertEquals("浙江 杭州", text(root, R.id.fra_capital_withdraw_full_bankcard_bank_city));
        ((EditText) a.findViewById(R.id.fra_capital_withdraw_full_bankcard_bank_address)).setText("文三路支行");
        a.findViewById(R.id.fra_capital_withdraw_full_bankcard_tvbtn).performClick();
        // Submitting goes to the server before the screen finishes, so the finish is awaited.
        waitFor("card completed", a::isFinishing);
        // The bound card on the server now holds the branch, city and province entered above.
        assertEquals("文三路支行 杭州 浙江", card.getString("bank_address") + " " + card.getString("bank_city") + " " + card.getString("bank_prov"));
        Intent done = nextStarted();
        assertStarted(FullBankcardSuccessActivity.class, done);
        FullBankcardSuccessActivity s = start(FullBankcardSuccessActivity.class, done);
        assertEquals("补充银行卡信息成功", text(s.findViewById(android.R.id.content), R.id.act_success_string1));
        // Six seconds of main looper time let the success screen close itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(s.isFinishing());

        // index 0 shows the add-card title instead and, after its delay, opens the card list and
        // finishes.
        MycapitalWithdrawBangkaActivity jump = start(MycapitalWithdrawBangkaActivity.class, "index", 0);
        assertEquals("添加银行卡", text(jump.findViewById(R.id.act_capital_withdraw_bangka_title), R.id.title_tv));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Intent cards = nextStarted();
        assertStarted(MymeansBankcardActivity.class, cards);
        // Masking with the flag checks that CLEAR_TOP is set whatever other flags the Intent
        // carries.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, cards.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertTrue(jump.isFinishing());
    }

    @Test
    public void manageBankCardsSetDefaultThenDelete() throws Exception {
        Store.User u = opened("13900001111", "0");
        // Binding a second card makes it the default, which is why row 1 shows the default mark
        // below.
        JSONObject first = u.banks.get(0), second = server.money.bind(u, "6225880011114444");
        MymeansBankcardActivity a = start(MymeansBankcardActivity.class);
        ListView list = list(a, R.id.act_mymeans_bankcard_lv);
        // Two card rows plus one more row; the adapter is unset until the cards arrive, hence the
        // null check.
        waitFor("cards", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2 + 1);
        assertEquals("**** **** **** 2233", text(row(list, 0), R.id.item_act_mymeans_bankcard_bank_card));
        // The default card's row shows the default mark and offers no delete action.
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.item_act_mymeans_bankcard_default).getVisibility());
        assertEquals(null, find(row(list, 1), "删除"));
        // Making the first card default clears the flag on the second; rows are fetched again
        // afterwards because row returns snapshots.
        find(row(list, 0), "设为默认").performClick();
        waitFor("new default", () -> first.getInt("bank_default") == 1);
        assertEquals(0, second.getInt("bank_default"));
        waitFor("reloaded", () -> find(row(list, 1), "删除") != null);
        // Once the second card is no longer default its delete action appears, and using it
        // removes the card on the server.
        find(row(list, 1), "删除").performClick();
        waitFor("card deleted", () -> u.banks.size() == 1);
        assertEquals(first, u.banks.get(0));
        // One card row plus the extra row remain.
        waitFor("list reloaded", () -> list.getAdapter().getCount() == 1 + 1);
    }

    static Uri jpeg(String name) throws Exception {
        // A small RGB image with one red pixel, written as a real JPEG file in the app cache so
        // the screen has a decodable picture, and returned as a file Uri.
        BufferedImage img = new BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB);
        img.setRGB(10, 10, 0xFF0000);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        ImageIO.write(img, "jpg", f);
        return Uri.fromFile(f);
    }

    /**
     * NATIVE graphics mode makes Bitmap decoding real, so the JPEG files become bitmaps the
     * ImageViews can show.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void uploadBothSidesOfTheIdCardFromTheCamera() throws Exception {
        Store.User u = fresh("13900001112");
        // Both permissions are granted up front, so no permission request stands between a button
        // click and the camera launch asserted below.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WithdrawIdcardActivity a = start(WithdrawIdcardActivity.class, "drop", 1);
        // drop set to 1 hides the drop view, leaving it INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.act_withdraw_idcard_drop).getVisibility());
        ShadowActivity shadow = shadowOf(a);
        // Each row holds the button, the flag extra the camera screen receives, the request code
        // it is started with, and the ImageView that must end up showing the picture.
        int[][] sides = {{R.id.act_withdraw_idcard_front_btn, 0, 4097, R.id.act_withdraw_idcard_front_iv}, {R.id.act_withdraw_idcard_back_btn, 1, 4098, R.id.act_withdraw_idcard_back_iv}};
        for (int[] side : sides) {
            a.findViewById(side[0]).performClick();
            ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
            assertEquals(CameraActivity.class.getName(), camera.intent.getComponent().getClassName());
            assertEquals(side[1], camera.intent.getIntExtra("flag", -1));
            assertEquals(side[2], camera.requestCode);
            // receiveResult finds the pending request by its Intent and delivers result code 4097
            // with the JPEG's Uri; the result code is the same for both sides, only the request
            // code differs.
            shadow.receiveResult(camera.intent, 4097, new Intent().setData(jpeg("side" + side[1] + ".jpg")));
            assertTrue(((ImageView) a.findViewById(side[3])).getDrawable() instanceof BitmapDrawable);
        }
        a.findViewById(R.id.act_withdraw_idcard_tvbtn).performClick();
        // Submitting uploads both photos; the screen finishes, the server records id_card_photo as
        // 1, and the withdraw page, index 4, opens.
        waitFor("uploaded", a::isFinishing);
        assertEquals(1, u.info.getInt("id_card_photo"));
        Intent next = nextStarted();
        assertStarted(MyCapitalActivity.class, next);
        assertEquals(4, next.getIntExtra("index", -1));
    }

    @Test
    public void quickPayRechargePicksABankAndChecksTheCard() throws Exception {
        fresh("13900001113");
        // Empty card number and notice extras leave the form for the user to fill in.
        MycapitalRechargeBangKaActivity a = start(MycapitalRechargeBangKaActivity.class, "on_order", "LL001", "money_order", "100",
                "bank_card_code", "", "bank_news_desc", "");
        TextView bank = a.findViewById(R.id.act_mycapital_recharge_bangka_bank_name);
        // The bank field gets its click listener only once the bank list has loaded, so the
        // listener's presence is what the test waits on.
        waitFor("bank list", bank::hasOnClickListeners);
        bank.performClick();
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(SelectOneActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals("招商银行", picker.intent.getStringArrayListExtra("selectlist").get(3));
        // The picker is started with the same Intent, confirmed with its initial selection, and
        // its result handed back to the recharge screen through the shadow as if the picker had
        // closed.
        SelectOneActivity select = start(SelectOneActivity.class, picker.intent);
        select.findViewById(R.id.btn_confirm).performClick();
        Intent chosen = shadowOf(select).getResultIntent();
        shadowOf(a).receiveResult(picker.intent, shadowOf(select).getResultCode(), chosen);
        assertEquals("中国工商银行", bank.getText().toString());
        ((EditText) a.findViewById(R.id.act_mycapital_recharge_bangka_bank_card_code)).setText("62220202001122");
        // A 14-digit card number is rejected with an error dialog.
        a.findViewById(R.id.act_mycapital_recharge_bangka_tvbtn).performClick();
        assertEquals("银行卡号有误，请重新输入", dialogText(R.id.dialog_one_message));

        // The default-card screen shows the bank name and the bank notice text it is given as
        // extras.
        MycapitalRechargeMorenActivity moren = start(MycapitalRechargeMorenActivity.class, "bank_name", "招商银行",
                "bank_card_code", "6225********4444", "bank_news_desc", "招商银行系统升级");
        View root = moren.findViewById(android.R.id.content);
        assertEquals("招商银行", text(root, R.id.act_mycapital_recharge_moren_bankcard_bank_name));
        assertEquals("招商银行系统升级", text(root, R.id.dialog_full_bankcard_tv));
    }

    /** A depository recharge of the signed-in user; returns the order number the stand-in keeps for it. */
    static String rechargeOrder(String amount) throws Exception {
        page(start(XwWebActivity.class, "input", 1, "chargeAmt", amount));
        // Fetches page 1 of the recharge records straight through CapitalApi as the signed-in user
        // and takes the first record's request_num, the newest, since that list puts the newest
        // first.
        return new JSONObject(CapitalApi.fetchChargeRecords(1)).getJSONArray("result_list").getJSONObject(0).getString("request_num");
    }

    /** The quick-pay screen opened with the extras, with a good card number entered and submitted. */
    static MycapitalRechargeBangKaActivity quickPay(Object... extras) {
        // The number entered is the same 16 digits opened binds, unlike the 14-digit one the card
        // check rejects.
        MycapitalRechargeBangKaActivity a = start(MycapitalRechargeBangKaActivity.class, extras);
        ((EditText) a.findViewById(R.id.act_mycapital_recharge_bangka_bank_card_code)).setText("6222020200112233");
        a.findViewById(R.id.act_mycapital_recharge_bangka_tvbtn).performClick();
        return a;
    }

    @Test
    public void quickPayRechargeOfAKnownOrderEndsOnTheSuccessScreen() throws Exception {
        opened("13900002001", "0");
        // The order comes from a recharge already booked for 100, so the quick-pay screen pays an
        // order the server knows.
        MycapitalRechargeBangKaActivity a = quickPay("on_order", rechargeOrder("100"), "money_order", "100");
        waitFor("the success screen", a::isFinishing);
        assertStarted(RechargeSuccessActicity.class, nextStarted());
    }

    /** The default-card screen for 200 yuan of the order, paid with the user's first card. */
    static MycapitalRechargeMorenActivity defaultCardPay(Store.User u, String order) throws Exception {
        MycapitalRechargeMorenActivity a = start(MycapitalRechargeMorenActivity.class, "on_order", order,
                "money_order", "200", "bank_name", u.banks.get(0).getString("bank_name"), "bank_card_code", "6222********2233");
        // Pressing pay submits at once; callers wait for the screen to finish.
        a.findViewById(R.id.act_mycapital_recharge_moren_tvbtn).performClick();
        return a;
    }

    @Test
    public void defaultCardRechargeOfAKnownOrderEndsOnTheSuccessScreen() throws Exception {
        Store.User u = opened("13900002002", "0");
        // The order is booked for 200, the same amount defaultCardPay passes.
        MycapitalRechargeMorenActivity a = defaultCardPay(u, rechargeOrder("200"));
        waitFor("the success screen", a::isFinishing);
        assertStarted(RechargeSuccessActicity.class, nextStarted());
    }

    @Test
    public void addACardThroughTheDepositoryAndSeeItOnReturn() throws Exception {
        Store.User u = fresh("13900002003");
        // A depository account with no cards, so the list holds only its extra row, position 0,
        // which starts the binding flow.
        u.xwStatus = 1;
        // A controller is kept so the list activity can be paused and resumed around the binding.
        ActivityController<MymeansBankcardActivity> c = Robolectric.buildActivity(MymeansBankcardActivity.class,
                new Intent().setClassName("com.evvolin", MymeansBankcardActivity.class.getName())).setup();
        ListView list = list(c.get(), R.id.act_mymeans_bankcard_lv);
        waitFor("no cards", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        row(list, 0).performClick();
        Intent bind = nextStarted();
        assertStarted(XwWebActivity.class, bind);
        // input 6 selects the card binding flow.
        assertEquals(6, bind.getIntExtra("input", -1));
        // Pausing before the bind page loads and resuming after it mimics leaving for the web flow
        // and coming back; the new card shows up only after the resume.
        c.pause();
        assertTrue(page(start(XwWebActivity.class, bind)).contains("已绑定"));
        c.resume();
        waitFor("the new card", () -> list.getAdapter().getCount() == 1 + 1);
        // substring(12) keeps the characters from index 12 on, the last four of a 16-digit card
        // number.
        assertEquals("**** **** **** " + u.banks.get(0).getString("bank_card_code").substring(12),
                text(row(list, 0), R.id.item_act_mymeans_bankcard_bank_card));
    }

    @Test
    public void rechargeSuccessScreenMovesOnToTheRecords() {
        fresh("13900001114");
        RechargeSuccessActicity a = start(RechargeSuccessActicity.class);
        assertEquals("充值成功", text(a.findViewById(android.R.id.content), R.id.act_success_string1));
        // Six seconds of main looper time let the screen open the recharge records, index 3, and
        // finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Intent records = nextStarted();
        assertStarted(MyCapitalActivity.class, records);
        assertEquals(3, records.getIntExtra("index", -1));
        assertTrue(a.isFinishing());
    }
}
