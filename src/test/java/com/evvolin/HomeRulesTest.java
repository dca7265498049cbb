/*
 * Checks the rules the home jobs depend on: how CertifyActivity and the index fragment react to
 * each reply code, that the home tab reloads only after thirty seconds away, that a token survives
 * an absence just under five minutes, and how the server's latest version is compared with the
 * app's version number. Each test starts from the signed-out state set by the @Before method.
 * Launching and intent checks use static helpers from HomeJobsTest. The server field, signIn,
 * settle, waitFor and openBeforeItsReplies are inherited.
 */
package com.evvolin;

import static com.evvolin.HomeJobsTest.awayFor;
import static com.evvolin.HomeJobsTest.home;
import static com.evvolin.HomeJobsTest.launch;
import static com.evvolin.HomeJobsTest.nextStarted;
import static com.evvolin.HomeJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.evvolin.activity.AboutUsActivity;
import com.evvolin.activity.IndexActivity;
import com.evvolin.activity.LoginActivity;
import com.evvolin.activity.NeedXwActivity;
import com.evvolin.activity.CertifyActivity;
import com.evvolin.activity.XwWebActivity;
import com.evvolin.model.ApiResponse;
import com.evvolin.stub.Store;
import com.evvolin.util.AppUtils;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules the home jobs rest on: reply codes, refresh windows, version comparison. */
@Config(instrumentedPackages = {"com.evvolin.base.BaseApplication", "com.evvolin.activity.IndexActivity"})
public class HomeRulesTest extends AppTestBase {
    // Phone number two of the tests sign in with.
    private static final String PHONE = "13900000602";

    // AppUtils keeps the session in static fields, so they are reset before every test; both the
    // in-memory token and the saved one are cleared so no launch picks up an earlier session.
    @Before
    public void signedOut() {
        AppUtils.loggedIn = false;
        AppUtils.token = "";
        AppUtils.saveToken(RuntimeEnvironment.getApplication(), "");
        AppUtils.splashState = AppUtils.FLAG_ONE;
    }

    @Test
    public void handleResponseActsOnEachCode() throws Exception {
        // setup() takes the activity through create, start and resume, so handleResponse can show
        // dialogs and start activities.
        CertifyActivity a = Robolectric.buildActivity(CertifyActivity.class).setup().get();
        a.handleResponse(new ApiResponse(AppUtils.STATUS_OK, "成功"));
        a.handleResponse(new ApiResponse(AppUtils.STATUS_NOT_FOUND, "暂无记录"));
        // The OK and not-found codes do nothing visible: no activity started and no dialog shown.
        assertNull(nextStarted());
        assertNull(ShadowDialog.getLatestDialog());
        // A FLAG_ONE reply shows the one-button dialog carrying the reply's own message.
        a.handleResponse(new ApiResponse(AppUtils.FLAG_ONE, "余额不足"));
        assertEquals("余额不足", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_one_message));
        for (int code : new int[]{AppUtils.STATUS_BAD_REQUEST, AppUtils.STATUS_UNAUTHORIZED}) {
            // loggedIn is set to true on each pass so the next assertion proves handleResponse
            // itself cleared it for both 400 and 401.
            AppUtils.loggedIn = true;
            a.handleResponse(new ApiResponse(code, "请重新登录"));
            assertFalse(AppUtils.loggedIn);
            assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        }
        // The login codes leave the activity open, unlike the need-xw code below, which finishes
        // it.
        assertFalse(a.isFinishing());
        a.handleResponse(new ApiResponse(AppUtils.CODE_NEED_XW, "请先开通存管"));
        assertEquals(NeedXwActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(a.isFinishing());
        // A second activity is built because a is already finishing.
        CertifyActivity b = Robolectric.buildActivity(CertifyActivity.class).setup().get();
        b.handleResponse(new ApiResponse(AppUtils.CODE_NEED_XW_PASSWORD, "请设置交易密码"));
        Intent xw = nextStarted();
        assertEquals(XwWebActivity.class.getName(), xw.getComponent().getClassName());
        assertEquals(6, xw.getIntExtra("input", 0));
        assertTrue(b.isFinishing());

        // The home screen's fragment follows the same FLAG_ONE rule as the activity.
        IndexActivity index = launch(new Intent(Intent.ACTION_MAIN)).get();
        index.indexFragment.handleResponse(new ApiResponse(AppUtils.FLAG_ONE, "项目已满标"));
        assertEquals("项目已满标", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_one_message));
    }

    @Test
    public void homeTabReloadsOnlyAfterThirtySeconds() throws Exception {
        Store.User user = signIn(PHONE);
        // Clearing the messages means the first load leaves the badge invisible.
        user.messages.clear();
        IndexActivity a = home();
        View badge = a.findViewById(R.id.act_index_message_count);
        assertEquals(View.INVISIBLE, badge.getVisibility());
        // The unread message is added after the first load, so only a reload can make the badge
        // appear.
        user.messages.add(new JSONObject().put("title", "系统消息").put("read", 0));

        a.switchTab(1);
        // Load at 0 s, return at 29 s: still inside the 30-second window, so nothing reloads and
        // the badge stays hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        a.switchTab(0);
        settle();
        assertEquals(View.INVISIBLE, badge.getVisibility());

        // Returning at 31 s (29 + 2, since the return at 29 s did not reset the clock) passes the
        // window; the reload is asynchronous, hence waitFor.
        a.switchTab(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        a.switchTab(0);
        waitFor("reload after 30 s", () -> badge.getVisibility() == View.VISIBLE);
    }

    @Test
    public void tokenIsNotRenewedAfterFiveMinutesOrLessAway() throws Exception {
        Store.User user = signIn(PHONE);
        String token = user.token;
        ActivityController<IndexActivity> c = launch(new Intent(Intent.ACTION_MAIN));
        // The absence is counted only from a confirmed session, so going away earlier would test
        // nothing.
        waitFor("session confirmed", () -> AppUtils.loggedIn);
        // 299 s is one second under five minutes; both the server's token and the saved one must
        // be unchanged.
        awayFor(c, Duration.ofSeconds(299));
        settle();
        assertEquals(token, user.token);
        assertEquals(token, AppUtils.getToken(c.get()));
    }

    @Test
    public void theDashboardAndSessionThatComeAfterTheAppWasLeftAreDropped() throws Exception {
        signIn("13900003008");
        // The home screen is opened before its replies come back, then torn down; settle delivers
        // the late replies to a destroyed activity, and the test passes if that throws nothing.
        ActivityController<IndexActivity> c = openBeforeItsReplies(IndexActivity.class,
                new Intent(Intent.ACTION_MAIN).setClassName("com.evvolin", IndexActivity.class.getName()));
        c.pause().stop().destroy();
        settle();
    }

    @Test
    public void versionsAreComparedWithTheVersionNameDigits() throws Exception {
        // 20190221 is the app's own number that each latest version below is compared with.
        assertEquals(20190221, AppUtils.getVersionNumber(RuntimeEnvironment.getApplication()));
        // The server's latest version is saved and put back in finally, whatever the assertions
        // do.
        int current = server.info.latestVersion;
        try {
            // Equal versions: no new mark, and a click only toasts that the app is current.
            View row = versionRow(20190221, new Intent(Intent.ACTION_MAIN));
            assertEquals(View.GONE, row.findViewById(R.id.item_iv_update_new).getVisibility());
            row.performClick();
            assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());

            // An older server version also shows no mark, so the comparison is a greater-than, not
            // a not-equal.
            View olderRow = versionRow(20181231, new Intent(Intent.ACTION_MAIN));
            assertEquals(View.GONE, olderRow.findViewById(R.id.item_iv_update_new).getVisibility());

            // A newer version shows the mark, and a click opens the two-button update dialog.
            View newerRow = versionRow(20190315, new Intent().putExtra("index", 2));
            assertEquals(View.VISIBLE, newerRow.findViewById(R.id.item_iv_update_new).getVisibility());
            newerRow.performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("发现新版本", text(dialog.getWindow().getDecorView(), R.id.dialog_two_title));
        } finally {
            server.info.latestVersion = current;
        }
    }

    /**
     * Starts the home screen with the server at this latest version, which shows no dialog, then
     * About us; returns its version row once the version reply has arrived.
     */
    private View versionRow(int latest, Intent start) throws Exception {
        server.info.latestVersion = latest;
        launch(start);
        settle();
        // The home screen must not have opened a dialog, so any dialog seen later comes from the
        // About us row.
        assertNull(ShadowDialog.getLatestDialog());
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        View row = about.findViewById(R.id.version);
        // The row gets its click listener only when the version reply arrives, so
        // hasOnClickListeners signals that the reply has been handled.
        waitFor("version reply", row::hasOnClickListeners);
        return row;
    }
}
