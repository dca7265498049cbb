/*
 * Robolectric tests of the edge cases behind the same reward screens: empty lists, refused
 * permissions, server refusals, an expired session, feedback length checks, a server outage, and
 * the contacts side bar. It reuses RewardJobsTest's static helpers and its Contacts provider.
 * Tests that swap Contacts.people restore the three-entry book in a finally block so later tests
 * read it unchanged.
 */
package com.evvolin;

import static com.evvolin.HomeJobsTest.nextStarted;
import static com.evvolin.HomeJobsTest.text;
import static com.evvolin.RewardJobsTest.SHARE_FAILED;
import static com.evvolin.RewardJobsTest.alertSettings;
import static com.evvolin.RewardJobsTest.contacts;
import static com.evvolin.RewardJobsTest.coupon;
import static com.evvolin.RewardJobsTest.couponList;
import static com.evvolin.RewardJobsTest.fragment;
import static com.evvolin.RewardJobsTest.invest;
import static com.evvolin.RewardJobsTest.rows;
import static com.evvolin.RewardJobsTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.evvolin.activity.AccountListActivity;
import com.evvolin.activity.CouponListActicity;
import com.evvolin.activity.FeedBackActivity;
import com.evvolin.activity.IndexActivity;
import com.evvolin.activity.LoginActivity;
import com.evvolin.activity.MultiContactActivity;
import com.evvolin.activity.MyBagsActivity;
import com.evvolin.activity.MyCapitalCouponActivity;
import com.evvolin.activity.MyNewsCenterActivity;
import com.evvolin.activity.RecommendFriendActivity;
import com.evvolin.activity.StationNewsAlertActivity;
import com.evvolin.framgent.MyBagsRecieveFragment;
import com.evvolin.framgent.MyBagsSendFragment;
import com.evvolin.framgent.MyCouponSendFragment;
import com.evvolin.framgent.MyCouponUnusedFragment;
import com.evvolin.framgent.RecommendFriendDoneFragment;
import com.evvolin.stub.Store;
import com.evvolin.util.AppUtils;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules and error paths under the reward jobs. */
public class RewardRulesTest extends AppTestBase {

    @Test
    public void withoutCouponsTheEmptyViewLeadsToTheShareTabWhichSaysWhy() throws Exception {
        // With no coupons the unused tab shows its empty view. Its jump button switches the pager
        // to page 3, the sharing tab, which explains that nothing can be given.
        signIn("13900001351").coupons.clear();
        MyCapitalCouponActivity a = Robolectric.buildActivity(MyCapitalCouponActivity.class).setup().get();
        waitFor("empty view", () -> fragment(a, MyCouponUnusedFragment.class) != null
                && fragment(a, MyCouponUnusedFragment.class).getView().findViewById(R.id.nomessage_list_bg).getVisibility() == View.VISIBLE);
        fragment(a, MyCouponUnusedFragment.class).getView().findViewById(R.id.nomessage_jump).performClick();
        assertEquals(3, ((ViewPager) a.findViewById(R.id.viewpager)).getCurrentItem());
        waitFor("share tab", () -> fragment(a, MyCouponSendFragment.class) != null
                && "您暂无可发放的优惠券".equals(text(fragment(a, MyCouponSendFragment.class).getView(), R.id.fra_mydebts_norecord)));
        assertEquals(View.VISIBLE, fragment(a, MyCouponSendFragment.class).getView().findViewById(R.id.nomessage_list_bg).getVisibility());
    }

    @Test
    public void weiboSharingAsksForPermissionsAndSharesUnlessMostAreRefused() throws Exception {
        Store.User u = signIn("13900001352");
        coupon(u, "50", "1000", LocalDate.now().plusDays(3), 1);
        MyCapitalCouponActivity a = Robolectric.buildActivity(MyCapitalCouponActivity.class).setup().get();
        a.setCurrentTab(3);
        waitFor("share tab", () -> fragment(a, MyCouponSendFragment.class) != null);
        fragment(a, MyCouponSendFragment.class).getView().findViewById(R.id.fra_mycoupon_send_relative_weibo).performClick();
        // The Weibo button first asks for permissions with request code 100 and shows no toast
        // until the answer comes.
        assertEquals(100, shadowOf(a).getLastRequestedPermission().requestCode);
        assertNull(ShadowToast.getLatestToast());
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        int[] refused = new int[asked.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        // With every permission denied, a toast asks the user to grant them.
        a.onRequestPermissionsResult(100, asked, refused);
        assertEquals("微博分享需要权限，请同意后分享", ShadowToast.getTextOfLatestToast());
        // Only the first three stay denied and the rest are granted; that is enough for the share
        // to go ahead, which ends in the share-failure toast.
        Arrays.fill(refused, 3, refused.length, PackageManager.PERMISSION_GRANTED);
        a.onRequestPermissionsResult(100, asked, refused);
        assertEquals(SHARE_FAILED, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void couponListShowsARefusalAndTheBackKeyKeepsTheChoice() throws Exception {
        Store.User u = signIn("13900001353");
        // The investment belongs to another user, so the coupon list shows the server's refusal
        // dialog.
        JSONObject others = invest(user("13900001363"), 1001, "5000", 0);
        CouponListActicity refused = couponList(others, 0);
        waitFor("refusal", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_one_message) != null);
        assertEquals("出借记录不存在", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_one_message));

        JSONObject c = coupon(u, "50", "1000", LocalDate.now().plusDays(3), 1);
        CouponListActicity a = couponList(invest(u, 1001, "5000", 0), c.getInt("id"));
        ListView list = a.findViewById(R.id.fra_couponlist_lv);
        // Passing id 0 only counts the rows.
        waitFor("coupons", () -> rows(list, 0).size() == 1);
        // Back finishes with result 800 and keeps the preselected coupon id.
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertEquals(800, shadowOf(a).getResultCode());
        assertEquals(c.getInt("id"), shadowOf(a).getResultIntent().getIntExtra("select_id", -1));
    }

    @Test
    public void redBagsBeforeAThousandInvestedOfferInvestingFirst() throws Exception {
        Store.User u = signIn("13900001354");
        // Only the 900 in status 1 counts, and it is under a thousand; the status-0 investment of
        // 5000 does not change that.
        invest(u, 1001, "900", 1);
        invest(u, 1002, "5000", 0);
        MyBagsActivity a = Robolectric.buildActivity(MyBagsActivity.class).setup().get();
        waitFor("bag", () -> fragment(a, MyBagsSendFragment.class) != null
                && !text(fragment(a, MyBagsSendFragment.class).getView(), R.id.fra_mybags_send_bonus_amount).isEmpty());
        View send = fragment(a, MyBagsSendFragment.class).getView();
        assertEquals("推荐好友赢奖金", text(send, R.id.fra_mybags_send_share_title));
        assertEquals("200.00元", text(send, R.id.fra_mybags_send_max_send_amount));
        waitFor("received", () -> fragment(a, MyBagsRecieveFragment.class) != null
                && "0.00元".equals(text(fragment(a, MyBagsRecieveFragment.class).getView(), R.id.fra_mybags_recieve_bonus_amount)));
        // The invest-now button opens the home screen on page 1 and closes the bags screen.
        send.findViewById(R.id.fra_mybags_send_invest_now).performClick();
        Intent invest = nextStarted();
        assertEquals(IndexActivity.class.getName(), invest.getComponent().getClassName());
        assertEquals(1, invest.getIntExtra("index", 0));
        assertTrue(a.isFinishing());
    }

    @Test
    public void withoutReferredUsersTheEmptyViewLeadsBackToSharing() throws Exception {
        signIn("13900001355");
        RecommendFriendActivity a = Robolectric.buildActivity(RecommendFriendActivity.class).setup().get();
        ((ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(1);
        waitFor("empty view", () -> fragment(a, RecommendFriendDoneFragment.class) != null
                && fragment(a, RecommendFriendDoneFragment.class).getView().findViewById(R.id.nomessage_list_bg).getVisibility() == View.VISIBLE);
        fragment(a, RecommendFriendDoneFragment.class).getView().findViewById(R.id.nomessage_jump).performClick();
        assertEquals(0, ((ViewPager) a.findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void anExpiredSessionSendsTheListsToTheLoginScreen() throws Exception {
        signIn("13900001356");
        // A random token makes the server reject the session on every screen below.
        AppUtils.token = Store.hex(16);
        Intent[] screens = {new Intent().setClass(RuntimeEnvironment.getApplication(), MyCapitalCouponActivity.class),
                new Intent().setClass(RuntimeEnvironment.getApplication(), RecommendFriendActivity.class),
                new Intent().setClass(RuntimeEnvironment.getApplication(), AccountListActivity.class).putExtra("index", 4),
                new Intent().setClass(RuntimeEnvironment.getApplication(), MyNewsCenterActivity.class).putExtra("index", 1)};
        for (Intent screen : screens) {
            // Reset each loop because each rejected screen clears the flag.
            AppUtils.loggedIn = true;
            // Class.forName yields Class<?>, hence the unchecked cast.
            Robolectric.buildActivity((Class<Activity>) Class.forName(screen.getComponent().getClassName()), screen).setup();
            waitFor("login from " + screen.getComponent().getShortClassName(), () -> {
                Intent next = nextStarted();
                return next != null && LoginActivity.class.getName().equals(next.getComponent().getClassName());
            });
            assertFalse(AppUtils.loggedIn);
            settle();
            // Draining the remaining started intents keeps the next screen's wait from seeing this
            // one's.
            while (nextStarted() != null) {
                settle();
            }
        }
    }

    @Test
    public void alertScreenHidesChannelsByTypeAndRestoringTheBoxesSavesNothing() throws Exception {
        signIn("13900001357");
        StationNewsAlertActivity repay = Robolectric.buildActivity(StationNewsAlertActivity.class, new Intent()
                .putExtra("push_type", 2).putExtra("message", 1).putExtra("sms", 0).putExtra("wechat", 1).putExtra("app", 0)).setup().get();
        assertEquals(View.GONE, repay.findViewById(R.id.station_new_rl_sms).getVisibility());
        assertEquals(View.VISIBLE, repay.findViewById(R.id.station_new_rl_app).getVisibility());
        StationNewsAlertActivity withdraw = Robolectric.buildActivity(StationNewsAlertActivity.class, new Intent()
                .putExtra("push_type", 5).putExtra("message", 1).putExtra("sms", 1).putExtra("wechat", 1).putExtra("app", 0)).setup().get();
        assertEquals(View.VISIBLE, withdraw.findViewById(R.id.station_new_rl_sms).getVisibility());
        assertEquals(View.GONE, withdraw.findViewById(R.id.station_new_rl_app).getVisibility());
        // After settling, rows 0 and 3 still show only site messages, so building these screens
        // from extras saved nothing.
        settle();
        List<String> channels = rows(alertSettings(), R.id.item_mynews_alertservice_content);
        assertEquals("站内消息", channels.get(0));
        assertEquals("站内消息", channels.get(3));
    }

    @Test
    public void feedbackOfTenCharactersOrFewerIsNotSent() throws Exception {
        signIn("13900001358");
        int sent = server.reward.suggestions.size();
        FeedBackActivity a = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.act_feedback_message)).setText("一二三四五六七八九十");
        a.findViewById(R.id.act_feedback_tvbtn).performClick();
        assertEquals("反馈内容要大于10个字", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_one_message));
        settle();
        // No suggestion was stored for the refused text.
        assertEquals(sent, server.reward.suggestions.size());
        ((EditText) a.findViewById(R.id.act_feedback_message)).setText("一二三四五六七八九十一");
        a.findViewById(R.id.act_feedback_tvbtn).performClick();
        waitFor("sent", () -> server.reward.suggestions.size() == sent + 1);

        whileServerIsDown(() -> {
            a.findViewById(R.id.act_feedback_tvbtn).performClick();
            waitFor("network message", () -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_one_message) != null
                    && "网络异常，请稍后重试".equals(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_one_message)));
        });
        // a reply that comes after the screen is left shows no dialog
        a.findViewById(R.id.act_feedback_tvbtn).performClick();
        a.finish();
        waitFor("sent", () -> server.reward.suggestions.size() == sent + 2);
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_one_message));
    }

    @Test
    public void contactsEmptyBookNoChoiceAndSelectAll() throws Exception {
        String[][] book = RewardJobsTest.Contacts.people;
        RewardJobsTest.Contacts.people = new String[0][];
        try {
            MultiContactActivity empty = contacts();
            assertEquals(View.VISIBLE, empty.findViewById(R.id.multi_contact_tv1).getVisibility());
            assertEquals(View.GONE, empty.findViewById(R.id.multi_contact_relative).getVisibility());
        } finally {
            RewardJobsTest.Contacts.people = book;
        }
        MultiContactActivity a = contacts();
        a.findViewById(R.id.main_tv_sure).performClick();
        assertEquals("联系人为空,请添加联系人", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        a.findViewById(R.id.main_linear_multify).performClick();
        a.findViewById(R.id.main_linear_multify).performClick();
        assertEquals("0", text(a.getWindow().getDecorView(), R.id.main_tv_show_num));
        a.findViewById(R.id.main_linear_multify).performClick();
        assertEquals("3", text(a.getWindow().getDecorView(), R.id.main_tv_show_num));
        a.findViewById(R.id.main_tv_sure).performClick();
        assertEquals(Uri.fromParts("sms", "13800000002;13800000003;13800000001;", null), shadowOf(a).getNextStartedActivity().getData());
    }

    @Test
    public void touchingALetterOfTheSideBarScrollsToItsFirstContact() throws Exception {
        String[][] book = RewardJobsTest.Contacts.people;
        // Twenty-six contacts named A to Z, with ids 1 to 26 and phones 13800001000 to
        // 13800001025.
        RewardJobsTest.Contacts.people = new String[26][];
        for (int i = 0; i < 26; i++) {
            RewardJobsTest.Contacts.people[i] = new String[]{String.valueOf(i + 1), (char) ('A' + i) + "name", "1380000" + (1000 + i)};
        }
        try {
            MultiContactActivity a = contacts();
            View bar = a.findViewById(R.id.contact_sidrbar);
            ListView list = a.findViewById(R.id.contact_list);
            // The touch treats the bar as 27 equal slots and lands in the middle of slot 16
            // (counting from 0). The list then starts at position 16, the contact named with Q.
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, bar.getHeight() * 16.5f / 27, 0));
            settle();
            assertEquals(16, list.getFirstVisiblePosition());
        } finally {
            RewardJobsTest.Contacts.people = book;
        }
    }
}
