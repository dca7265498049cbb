/*
 * Robolectric tests that drive the reward screens against the shared test server's store. Each
 * test signs a user in, seeds coupons, investments, red bags or messages straight into store
 * objects, builds an activity, and waits for the fragment lists to fill. It then asserts row texts
 * and the intents or results the screen produces. The static helpers at the end are shared with
 * RewardRulesTest; rows and click see through a HeaderViewListAdapter, so row indexes count data
 * rows only. The Contacts provider reads its static people table on every query, so a test may
 * swap that table before calling contacts().
 */
package com.evvolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evvolin.activity.AboutUsActivity;
import com.evvolin.activity.AccountListActivity;
import com.evvolin.activity.CouponListActicity;
import com.evvolin.activity.FeedBackActivity;
import com.evvolin.activity.IndexActivity;
import com.evvolin.activity.MultiContactActivity;
import com.evvolin.activity.MyBagsActivity;
import com.evvolin.activity.MyCapitalCouponActivity;
import com.evvolin.activity.MyNewsCenterActivity;
import com.evvolin.activity.RecommendFriendActivity;
import com.evvolin.activity.StationNewsAlertActivity;
import com.evvolin.framgent.MyBagsRecieveFragment;
import com.evvolin.framgent.MyBagsSendFragment;
import com.evvolin.framgent.MyCouponOverdueFragment;
import com.evvolin.framgent.MyCouponSendFragment;
import com.evvolin.framgent.MyCouponUnusedFragment;
import com.evvolin.framgent.MyCouponUsedFragment;
import com.evvolin.framgent.MyNewsCenterFragment;
import com.evvolin.framgent.MynewscenterAlertserviceFragment;
import com.evvolin.framgent.RecommendFriendBonusDetailsFragment;
import com.evvolin.framgent.RecommendFriendDoneFragment;
import com.evvolin.framgent.RecommendFriendNowFragment;
import com.evvolin.stub.Store;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The reward jobs: coupons, red bags, referrals, contacts by SMS, site messages, settings, feedback. */
public class RewardJobsTest extends AppTestBase {
    /**
     * Expected toast for every share button in both test classes; it is compared exactly, so any
     * change to this text breaks each sharing assertion.
     */
    static final String SHARE_FAILED = "分享失败：分享不可用：本版本未接入分享平台";

    @Test
    public void couponTabsListUnusedUsedAndExpiredAndAnUnusedOneLeadsToInvesting() throws Exception {
        Store.User u = signIn("13900001301");
        // Clearing first makes the lists hold exactly the four coupons seeded below.
        u.coupons.clear();
        LocalDate later = LocalDate.now().plusDays(10);
        // Status 1 with a future date lands in the unused tab and status 2 in the used tab. The
        // two past dates land in the expired tab whatever their status (1 and 3), as the
        // assertions below show.
        coupon(u, "50", "1000", later, 1);
        coupon(u, "20", "500", later, 2);
        coupon(u, "30", "800", LocalDate.now().minusDays(1), 1);
        coupon(u, "10", "100", LocalDate.now().minusDays(30), 3);
        MyCapitalCouponActivity a = Robolectric.buildActivity(MyCapitalCouponActivity.class).setup().get();
        ListView unusedList = waitForRows(a, MyCouponUnusedFragment.class, R.id.fra_mydebts_lv, 1);
        assertEquals(Arrays.asList("50.00元"), rows(unusedList, R.id.item_mycoupon_amount));
        // The limit string "1000" comes back grouped and with two decimals.
        assertEquals(Arrays.asList("满1,000.00元可用"), rows(unusedList, R.id.item_mycoupon_limit_amount));
        assertEquals(Arrays.asList("有效期至" + later), rows(unusedList, R.id.item_mycoupon_valid_time));
        assertEquals(Arrays.asList("立即出借"), rows(unusedList, R.id.item_mycoupon_btn));
        ListView used = waitForRows(a, MyCouponUsedFragment.class, R.id.fra_mydebts_lv, 1);
        assertEquals(Arrays.asList("20.00元"), rows(used, R.id.item_mycoupon_amount));
        assertEquals(Arrays.asList("已使用"), rows(used, R.id.item_mycoupon_btn));
        // The expired tab is index 2 and is selected before its rows are awaited.
        a.setCurrentTab(2);
        ListView overdue = waitForRows(a, MyCouponOverdueFragment.class, R.id.fra_mydebts_lv, 2);
        // Rows keep the seeded order: 30 (expired yesterday) before 10 (expired thirty days ago).
        assertEquals(Arrays.asList("30.00元", "10.00元"), rows(overdue, R.id.item_mycoupon_amount));

        // Tapping an unused coupon row opens the home screen on page 1 rather than returning a
        // result.
        click(unusedList, 0);
        Intent invest = HomeJobsTest.nextStarted();
        assertEquals(IndexActivity.class.getName(), invest.getComponent().getClassName());
        assertEquals(1, invest.getIntExtra("index", 0));
    }

    @Test
    public void sharingACouponGoesThroughTheShareSdk() throws Exception {
        Store.User u = signIn("13900001302");
        u.coupons.clear();
        coupon(u, "50", "1000", LocalDate.now().plusDays(10), 1);
        MyCapitalCouponActivity a = Robolectric.buildActivity(MyCapitalCouponActivity.class).setup().get();
        // Tab 3 holds the coupon-sharing fragment.
        a.setCurrentTab(3);
        waitFor("share tab", () -> fragment(a, MyCouponSendFragment.class) != null);
        View root = fragment(a, MyCouponSendFragment.class).getView();
        // The picture appearing shows the fragment has loaded, so the empty background must be
        // hidden by then.
        waitFor("coupon picture", () -> ((android.widget.ImageView) root.findViewById(R.id.fra_mycoupon_send_iv)).getDrawable() != null);
        assertEquals(View.GONE, root.findViewById(R.id.nomessage_list_bg).getVisibility());
        root.findViewById(R.id.fra_mycoupon_send_relative_weixin).performClick();
        assertEquals(SHARE_FAILED, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void choosingACouponForAPaymentReturnsItsId() throws Exception {
        Store.User u = signIn("13900001303");
        u.coupons.clear();
        LocalDate later = LocalDate.now().plusDays(5);
        // Only this coupon fits the 5000 investment. The 200 coupon needs 10000, and the status-2
        // coupon is used, so it is not listed at all.
        JSONObject fits = coupon(u, "50", "1000", later, 1);
        coupon(u, "200", "10000", later, 1);
        coupon(u, "20", "500", later, 2);
        // Status 0 is the pending investment the coupon is chosen for.
        JSONObject invest = invest(u, 1001, "5000", 0);

        // Coupon id 0 opens the list with nothing preselected.
        CouponListActicity a = couponList(invest, 0);
        ListView list = a.findViewById(R.id.fra_couponlist_lv);
        waitFor("coupons", () -> rows(list, R.id.item_coupon_amount).size() == 2);
        assertEquals(Arrays.asList("50.00元", "200.00元"), rows(list, R.id.item_coupon_amount));
        // The validity mark is shown only on the row whose limit the investment meets.
        assertEquals(Arrays.asList(View.VISIBLE, View.INVISIBLE), visibility(list, R.id.item_coupon_is_valid));
        // The coupon expires today plus 5 days, hence the five days remaining.
        assertEquals("剩余5天", rowView(list, 1, R.id.item_coupon_gap).getText().toString());
        // Tapping the coupon that does not fit leaves the screen open; tapping the fitting one
        // finishes it with result code 800 and its id.
        click(list, 1);
        assertTrue(!a.isFinishing());
        click(list, 0);
        assertTrue(a.isFinishing());
        assertEquals(800, shadowOf(a).getResultCode());
        assertEquals(fits.getInt("id"), shadowOf(a).getResultIntent().getIntExtra("select_id", -1));

        // Reopening with the fitting coupon preselected checks its box only. Tapping it again
        // deselects it, so the result carries 0.
        CouponListActicity again = couponList(invest, fits.getInt("id"));
        ListView list2 = again.findViewById(R.id.fra_couponlist_lv);
        waitFor("coupons", () -> rows(list2, R.id.item_coupon_amount).size() == 2);
        assertTrue(((CheckBox) rowView(list2, 0, R.id.item_coupon_is_valid)).isChecked());
        assertTrue(!((CheckBox) rowView(list2, 1, R.id.item_coupon_is_valid)).isChecked());
        click(list2, 0);
        assertEquals(0, shadowOf(again).getResultIntent().getIntExtra("select_id", -1));
    }

    @Test
    public void redBagsShowTheBagToGiveAndTheBagsReceived() throws Exception {
        Store.User u = signIn("13900001304");
        Store.User friend = user("13900001314"), giver = user("13900001324");
        giver.realName = "赵六";
        invest(u, 1001, "2000", 1);
        // Each bag records giver, receiver, amount and time; u gives this one and receives the
        // next.
        server.reward.bags.add(new JSONObject().put("from", u.id).put("to", friend.id).put("amount", 20).put("time", "2019-02-01 10:00:00"));
        server.reward.bags.add(new JSONObject().put("from", giver.id).put("to", u.id).put("amount", 20).put("time", "2019-02-02 11:00:00"));
        MyBagsActivity a = Robolectric.buildActivity(MyBagsActivity.class).setup().get();
        waitFor("bag", () -> fragment(a, MyBagsSendFragment.class) != null
                && !HomeJobsTest.text(fragment(a, MyBagsSendFragment.class).getView(), R.id.fra_mybags_send_bonus_amount).isEmpty());
        View send = fragment(a, MyBagsSendFragment.class).getView();
        assertEquals("20.00元", HomeJobsTest.text(send, R.id.fra_mybags_send_bonus_amount));
        // In RewardRulesTest, with no bag sent, this field shows 200.00; here it is 180.00 after u
        // sent a bag of 20.
        assertEquals("180.00元", HomeJobsTest.text(send, R.id.fra_mybags_send_max_send_amount));
        assertEquals("分享您的红包", HomeJobsTest.text(send, R.id.fra_mybags_send_share_title));
        // u has 2000 in a status-1 investment, so the invest-now offer is hidden.
        assertEquals(View.GONE, send.findViewById(R.id.fra_mybags_send_invest_now).getVisibility());
        send.findViewById(R.id.fra_mybags_relative_qq).performClick();
        assertEquals(SHARE_FAILED, ShadowToast.getTextOfLatestToast());

        ListView received = waitForRows(a, MyBagsRecieveFragment.class, R.id.fra_mybags_recieve_lv, 1);
        assertEquals("20.00元", HomeJobsTest.text(fragment(a, MyBagsRecieveFragment.class).getView(), R.id.fra_mybags_recieve_bonus_amount));
        // The received list shows the amount with a plus sign and the giver's real name.
        assertEquals(Arrays.asList("+ 20.00"), rows(received, R.id.item_fra_mybags_recieve_send_amount));
        assertEquals(Arrays.asList("赵六"), rows(received, R.id.item_fra_mybags_recieve_send_name));
    }

    @Test
    public void referralShowsTheBonusTheReferredUsersAndTheBonusDetails() throws Exception {
        Store.User u = signIn("13900001305");
        Store.User friend = user("13900001315");
        // Setting the referrer to u's phone is what ties the friend to u.
        friend.referrer = u.phone;
        friend.realName = "王小明";
        invest(friend, 1001, "10000", 1);
        invest(friend, 1002, "20000", 2);
        // This status-0 investment adds no bonus row; only the first two produce rows below.
        invest(friend, 1003, "30000", 0);
        RecommendFriendActivity a = Robolectric.buildActivity(RecommendFriendActivity.class).setup().get();
        waitFor("bonus", () -> fragment(a, RecommendFriendNowFragment.class) != null
                && !HomeJobsTest.text(fragment(a, RecommendFriendNowFragment.class).getView(), R.id.fra_recommend_friend_now_bonus_amount).isEmpty());
        View now = fragment(a, RecommendFriendNowFragment.class).getView();
        // The bonus total is the sum of the two detail rows: 3.75 + 15.00 = 18.75.
        assertEquals("18.75", HomeJobsTest.text(now, R.id.fra_recommend_friend_now_bonus_amount));
        now.findViewById(R.id.fra_recommend_relative_weixin).performClick();
        assertEquals(SHARE_FAILED, ShadowToast.getTextOfLatestToast());

        ListView users = waitForRows(a, RecommendFriendDoneFragment.class, R.id.fra_recommend_friend_done_lv, 1);
        assertEquals(Arrays.asList("王小明"), rows(users, R.id.item_fra_recommend_friend_bonusdetails_real_name));
        // The phone is shown with its middle four digits masked.
        assertEquals(Arrays.asList("139****1315"), rows(users, R.id.item_fra_recommend_friend_bonusdetails_phone));
        // Page 2 is the bonus details list.
        a.selectPage(2);
        ListView bonus = waitForRows(a, RecommendFriendBonusDetailsFragment.class, R.id.fra_recommend_friend_bonusdetails_lv, 2);
        assertEquals(Arrays.asList("+ 3.75", "+ 15.00"), rows(bonus, R.id.item_fra_recommend_friend_bonusdetails_bonus_amount));
        // The first detail row's note names the referred friend and the project of the investment.
        assertEquals("备注：好友王小明出借" + server.store.project(1001).getString("project_name"),
                rows(bonus, R.id.item_fra_recommend_friend_bonusdetails_desc).get(0));
    }

    /** The phone's address book as a provider under the contacts authority: contacts and their phone rows. */
    public static class Contacts extends ContentProvider {
        /**
         * Each entry is {contact id, display name, phone}. The field is static and not final so
         * tests can swap the book, and they restore it afterwards.
         */
        static String[][] people = {{"1", "张三", "13800000001"}, {"2", "Alice", "13800000002"}, {"3", "李四", "13800000003"}};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Phone lookups use paths under /data/phones. A row matches only when the selection is
            // exactly "contact_id=<id>" with no spaces or arguments; any other form yields an
            // empty cursor.
            if (uri.getPath().startsWith("/data/phones")) {
                MatrixCursor phones = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
                for (String[] p : people) {
                    if (selection.equals(ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + p[0])) {
                        phones.addRow(new Object[]{p[2]});
                    }
                }
                return phones;
            }
            // Any other URI lists every contact with id and display name in table order, ignoring
            // projection, selection and sort order.
            MatrixCursor contacts = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
            for (String[] p : people) {
                contacts.addRow(new Object[]{p[0], p[1]});
            }
            return contacts;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Registering the provider on each call makes the activity read whatever people table is
     * current. The wait on the progress bar covers the contacts being read off the main thread.
     */
    static MultiContactActivity contacts() throws Exception {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        MultiContactActivity a = Robolectric.buildActivity(MultiContactActivity.class,
                new Intent().putExtra("smsContent", "邀请你注册 http://x/register")).setup().get();
        waitFor("contacts read", () -> a.findViewById(R.id.multi_contact_progress_bar).getVisibility() == View.GONE);
        return a;
    }

    @Test
    public void invitingContactsSendsOneSmsToTheChosenNumbers() throws Exception {
        MultiContactActivity a = contacts();
        ListView list = a.findViewById(R.id.contact_list);
        // Names are sorted by initial letter (A, L, Z), not by table order. Each row shows its
        // letter header because no two initials match.
        assertEquals(Arrays.asList("Alice", "李四", "张三"), rows(list, R.id.contact_item_tv_name));
        assertEquals(Arrays.asList(View.VISIBLE, View.VISIBLE, View.VISIBLE), visibility(list, R.id.contact_item_character));
        assertEquals(Arrays.asList("A", "L", "Z"), rows(list, R.id.contact_item_character));
        // The total count is the size of the book.
        assertEquals("/3", HomeJobsTest.text(a.getWindow().getDecorView(), R.id.main_tv_show_all));
        // Rows 0 and 2 are Alice and 张三, so two are chosen.
        click(list, 0);
        click(list, 2);
        assertEquals("2", HomeJobsTest.text(a.getWindow().getDecorView(), R.id.main_tv_show_num));
        a.findViewById(R.id.main_tv_sure).performClick();
        Intent sms = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The recipients follow list order, each followed by ';': Alice's 13800000002, then 张三's
        // 13800000001.
        assertEquals(Uri.fromParts("sms", "13800000002;13800000001;", null), sms.getData());
        assertEquals("邀请你注册 http://x/register", sms.getStringExtra("sms_body"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void siteMessagesListNewestFirstAndAreMarkedRead() throws Exception {
        Store.User u = signIn("13900001306");
        u.messages.clear();
        // Both messages start unread (read 0) so the test can show that opening the list marks
        // them read.
        u.messages.add(new JSONObject().put("message_id", 1).put("message_time", "2019-02-01 09:00:00")
                .put("message_desc", "充值1,000.00元成功").put("message_type", "充值").put("read", 0));
        u.messages.add(new JSONObject().put("message_id", 2).put("message_time", "2019-02-03 09:00:00")
                .put("message_desc", "新项目上线").put("message_type", "系统消息").put("read", 0));
        AccountListActivity a = Robolectric.buildActivity(AccountListActivity.class, new Intent().putExtra("index", 4)).setup().get();
        ListView list = waitForRows(a, MyNewsCenterFragment.class, R.id.fra_mynewscenter_stationmessage_lv, 2);
        // Sorted by time, newest first: message 2 (Feb 3) above message 1 (Feb 1).
        assertEquals(Arrays.asList("新项目上线", "充值1,000.00元成功"), rows(list, R.id.item_fra_mynewscenter_stationmessage_desc));
        assertEquals(Arrays.asList("系统消息", "充值"), rows(list, R.id.item_fra_mynewscenter_stationmessage_type));
        // Loading the list clears the unread count on the server.
        assertEquals(0, server.store.unread(u));

        // The settings button opens the same screen and page that alertSettings builds.
        fragment(a, MyNewsCenterFragment.class).getView().findViewById(R.id.fra_my_news_center_setting).performClick();
        Intent settings = HomeJobsTest.nextStarted();
        assertEquals(MyNewsCenterActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(1, settings.getIntExtra("index", 0));
    }

    @Test
    public void notificationSettingsListEachTypeAndSaveAToggle() throws Exception {
        signIn("13900001307");
        ListView list = alertSettings();
        assertEquals(Arrays.asList("项目还息和还本", "新项目上线", "充值", "提现", "项目出让成功"), rows(list, R.id.item_mynews_alertservice_title));
        // Row 2 starts with only the site-message channel on.
        assertEquals("站内消息", rows(list, R.id.item_mynews_alertservice_content).get(2));
        click(list, 2);
        Intent row = HomeJobsTest.nextStarted();
        assertEquals(StationNewsAlertActivity.class.getName(), row.getComponent().getClassName());
        // The row at position 2 carries push type 4, and its screen title matches the row's title.
        assertEquals(4, row.getIntExtra("push_type", 0));
        StationNewsAlertActivity s = Robolectric.buildActivity(StationNewsAlertActivity.class, row).setup().get();
        assertEquals("充值", HomeJobsTest.text(s.getWindow().getDecorView(), R.id.title_tv));
        CheckBox message = s.findViewById(R.id.station_new_checkbox_message), sms = s.findViewById(R.id.station_new_checkbox_sms);
        assertTrue(message.isChecked());
        // Toggling a box saves at once; a dialog shows while the save runs, so waiting for it to
        // hide waits for the save.
        sms.performClick();
        waitFor("saved", () -> !ShadowDialog.getLatestDialog().isShowing());
        // Reopening the settings reads the saved state back: row 2 gains SMS and row 0 is
        // unchanged.
        List<String> channels = rows(alertSettings(), R.id.item_mynews_alertservice_content);
        assertEquals("手机短信、站内消息", channels.get(2));
        assertEquals("站内消息", channels.get(0));
    }

    /**
     * Opens the notification settings page and waits for its five rows, fetching fresh state each
     * time it is called.
     */
    static ListView alertSettings() throws Exception {
        MyNewsCenterActivity a = Robolectric.buildActivity(MyNewsCenterActivity.class, new Intent().putExtra("index", 1)).setup().get();
        return waitForRows(a, MynewscenterAlertserviceFragment.class, R.id.fra_mynewscenter_listview, 5);
    }

    @Test
    public void feedbackIsSentWithTheDeviceAndTheScreenClosesOnConfirm() throws Exception {
        Store.User u = signIn("13900001308");
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        about.findViewById(R.id.feedback).performClick();
        Intent open = shadowOf(about).getNextStartedActivity();
        assertEquals(FeedBackActivity.class.getName(), open.getComponent().getClassName());
        // The feedback screen is built with the exact intent the About screen started.
        FeedBackActivity a = Robolectric.buildActivity(FeedBackActivity.class, open).setup().get();
        ((EditText) a.findViewById(R.id.act_feedback_message)).setText("出借页面的收益说明不够清楚");
        a.findViewById(R.id.act_feedback_tvbtn).performClick();
        // Waits until the one-message dialog layout is on screen, not just any dialog.
        waitFor("thanks", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_one_message) != null);
        Dialog thanks = ShadowDialog.getLatestDialog();
        assertEquals("感谢您的反馈，我们会尽快处理", HomeJobsTest.text(thanks.getWindow().getDecorView(), R.id.dialog_one_message));
        // The newest suggestion the server recorded is the one just sent.
        JSONObject sent = server.reward.suggestions.get(server.reward.suggestions.size() - 1);
        assertEquals(u.id, sent.getInt("user_id"));
        // The text sent is the typed message followed by the device model and OS release in this
        // exact format.
        assertEquals("出借页面的收益说明不够清楚 （手机：" + android.os.Build.MODEL + ", 版本：" + android.os.Build.VERSION.RELEASE + "）",
                sent.getString("content"));
        // Confirming the thanks dialog closes the feedback screen.
        thanks.findViewById(R.id.dialog_one_positiveButton).performClick();
        assertTrue(a.isFinishing());
    }

    // ---- shared with RewardRulesTest ----

    static JSONObject coupon(Store.User u, String amount, String limit, LocalDate valid, int status) throws Exception {
        // The id comes from the store's shared nextId counter, so it is unique across coupons and
        // investments. valid_time is the ISO yyyy-MM-dd form of the date. The object is returned
        // so tests can read its id.
        JSONObject c = new JSONObject().put("id", server.store.nextId()).put("amount", amount).put("limit_amount", limit)
                .put("valid_time", valid.toString()).put("status", status);
        u.coupons.add(c);
        return c;
    }

    static JSONObject invest(Store.User u, int projectId, String amount, int status) throws Exception {
        // coupon_id 0 means no coupon is attached; the amount is kept as a BigDecimal.
        JSONObject i = new JSONObject().put("invest_id", server.store.nextId()).put("user_id", u.id).put("project_id", projectId)
                .put("kind", "project").put("amount", new BigDecimal(amount)).put("status", status).put("coupon_id", 0)
                .put("invest_time", Store.now());
        // The add holds the store's lock so it does not interleave with other code that
        // synchronizes on the same store.
        synchronized (server.store) {
            server.store.investments.add(i);
        }
        return i;
    }

    static CouponListActicity couponList(JSONObject invest, int couponId) throws Exception {
        // invest_id goes as a string and coupon_id as an int; 0 means no preselected coupon.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CouponListActicity.class)
                .putExtra("invest_id", String.valueOf(invest.getInt("invest_id"))).putExtra("coupon_id", couponId);
        return Robolectric.buildActivity(CouponListActicity.class, i).setup().get();
    }

    /**
     * Returns the first fragment of the type whose view exists, or null. Polling code can call it
     * before the fragment is attached or inflated. Only android.app fragments are searched.
     */
    static <T extends Fragment> T fragment(Activity a, Class<T> type) {
        for (Fragment f : a.getFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** Waits until the fragment's list shows n rows and returns the list. */
    static ListView waitForRows(Activity a, Class<? extends Fragment> type, int listId, int n) throws Exception {
        // rows with id 0 only counts rows without building them, and n must match exactly.
        waitFor(type.getSimpleName() + " rows", () -> fragment(a, type) != null
                && rows(fragment(a, type).getView().findViewById(listId), 0).size() == n);
        return fragment(a, type).getView().findViewById(listId);
    }

    static ListAdapter data(ListView list) {
        ListAdapter adapter = list.getAdapter();
        // Unwrapping the header wrapper makes index 0 the first data row.
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    static int headers(ListView list) {
        return list.getAdapter() instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) list.getAdapter()).getHeadersCount() : 0;
    }

    /** The text of a view in each data row (id 0: just one entry per row). */
    static List<String> rows(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        // A list with no adapter yet reads as empty, so a wait simply keeps polling.
        ListAdapter adapter = list.getAdapter() == null ? null : data(list);
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Each row is built fresh through getView with no recycled view, not taken from the
            // screen; the id must name a TextView.
            texts.add(id == 0 ? "" : ((TextView) adapter.getView(i, null, list).findViewById(id)).getText().toString());
        }
        return texts;
    }

    static List<Integer> visibility(ListView list, int id) {
        List<Integer> shown = new ArrayList<>();
        // Unlike rows, this expects the adapter to be set already.
        for (int i = 0; i < data(list).getCount(); i++) {
            shown.add(rowView(list, i, id).getVisibility());
        }
        return shown;
    }

    /**
     * A CheckBox is a TextView, so callers cast the result to read its checked state.
     */
    static TextView rowView(ListView list, int row, int id) {
        return data(list).getView(row, null, list).findViewById(id);
    }

    /** Taps data row n as the user would (list positions count the header rows). */
    static void click(ListView list, int row) throws Exception {
        // Clicks go to the full adapter, so the data row is shifted past any headers; row 1 with
        // one header is position 2.
        int position = row + headers(list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        // Lets the work started by the click finish before the caller asserts.
        settle();
    }

    static Store.User user(String phone) {
        Store.User u = server.store.byPhone(phone);
        // Reuses an existing user so repeated calls never add a second account with the same
        // phone.
        return u != null ? u : server.store.addUser(phone, "abc12345");
    }
}
