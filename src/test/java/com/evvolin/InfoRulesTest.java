/*
 * Robolectric tests for the information pages. Each test opens an activity through
 * InfoJobsTest.open, drives it against `server` and its store, and checks the views, toasts,
 * dialogs and started activities that result. The @Before step clears the static login state in
 * AppUtils, so every test starts signed out unless it sets a session itself. Some tests change
 * shared state: the server, the granted permissions or the active network. The retry test restarts
 * the server in a finally block, so later tests find it running.
 */
package com.evvolin;

import static com.evvolin.InfoJobsTest.SHARE_FAILED;
import static com.evvolin.InfoJobsTest.field;
import static com.evvolin.InfoJobsTest.lastPushLog;
import static com.evvolin.InfoJobsTest.listOf;
import static com.evvolin.InfoJobsTest.open;
import static com.evvolin.InfoJobsTest.started;
import static com.evvolin.InfoJobsTest.tab;
import static com.evvolin.InfoJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;

import com.evvolin.activity.AboutUsActivity;
import com.evvolin.activity.AboutUsPushActivity;
import com.evvolin.activity.InvestDiaryActivity;
import com.evvolin.activity.LoginActivity;
import com.evvolin.activity.NewsAndMediaActicity;
import com.evvolin.activity.NewsOrMediaDetailsActivity;
import com.evvolin.activity.RegisterProtocolActivity;
import com.evvolin.activity.WhatIsOFCActivity;
import com.evvolin.permission.PermissionUtil;
import com.evvolin.util.AppUtils;

import java.net.URI;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules the information pages rest on: failed loads, refused replies, kept choices, permissions. */
public class InfoRulesTest extends AppTestBase {

    /**
     * Runs before each test, so a session left by an earlier test cannot change which branch a
     * page takes.
     */
    @Before
    public void signedOut() {
        AppUtils.loggedIn = false;
        AppUtils.token = "";
    }

    @Test
    public void listsOfferARetryAfterAFailedLoadAndHideItOnceLoaded() throws Exception {
        // The port is read before the server stops, so the server can be started again at the same
        // address the app was already given.
        int port = URI.create(server.baseUrl()).getPort();
        NewsAndMediaActicity a;
        View[] retry = new View[2];
        // With the server down, the first load of both tabs fails, and each tab must show its
        // loading_list_bg retry view.
        server.stop();
        try {
            a = open(NewsAndMediaActicity.class, new Intent());
            for (int i = 0; i < 2; i++) {
                // Each view is kept in the array for the clicks made after the server is back, and
                // in the local v because the lambda needs an effectively final variable.
                View v = retry[i] = tab(a, i).getView().findViewById(R.id.loading_list_bg);
                waitFor("retry " + i, () -> v.getVisibility() == View.VISIBLE);
            }
        } finally {
            // The restart is in finally, so a failed wait still leaves a running server for the
            // tests after this one.
            server.start(port);
        }
        // Tapping retry reloads the tab; listOf waits for that tab's list, and only then must the
        // retry view be GONE.
        for (int i = 0; i < 2; i++) {
            retry[i].performClick();
            listOf(tab(a, i));
            assertEquals(View.GONE, retry[i].getVisibility());
        }
    }

    @Test
    public void aMissingItemShowsTheServersMessage() throws Exception {
        // an unknown id, and a link without one
        Intent[] opens = {new Intent().putExtra("_id", 999).putExtra("NewsOrMedias", true),
                new Intent(Intent.ACTION_VIEW, Uri.parse("evvolin://news"))};
        // Both intents must lead to the same one-button dialog: one carries an id the store lacks,
        // the other is a deep link with no id.
        for (Intent intent : opens) {
            // The dialog from before the open is remembered, so the wait below cannot be met by a
            // dialog left over from the earlier pass.
            Dialog shown = ShadowDialog.getLatestDialog();
            open(NewsOrMediaDetailsActivity.class, intent);
            // The loading dialog can show first; only a new dialog that has the dialog_one_message
            // view ends the wait.
            waitFor("message", () -> ShadowDialog.getLatestDialog() != shown
                    && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_one_message) != null);
            assertEquals("内容不存在", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_one_message));
        }
    }

    @Test
    public void theDiaryNeedsASession() throws Exception {
        // This token was never issued by signIn, so the session looks valid locally but is refused
        // when the diary loads.
        AppUtils.loggedIn = true;
        AppUtils.token = "0123456789abcdef";
        open(InvestDiaryActivity.class, new Intent());
        // The test expects the refused reply to clear AppUtils.loggedIn and then start
        // LoginActivity.
        waitFor("login", () -> !AppUtils.loggedIn);
        started(LoginActivity.class);
    }

    @Test
    public void theShareLinkCarriesAReferrerOnlyWithASession() throws Exception {
        AboutUsActivity a = open(AboutUsActivity.class, new Intent());
        // recommendUrl fills in only after the share texts arrive, so the test waits until it is
        // non-empty.
        waitFor("share texts", () -> !field(a, "recommendUrl").isEmpty());
        // The test is signed out, so the link is just the base URL plus "register", with nothing
        // appended for a referrer.
        assertEquals(server.baseUrl() + "register", field(a, "recommendUrl"));
    }

    @Test
    public void weiboShareAsksForPermissionsFirst() throws Exception {
        AboutUsActivity a = open(AboutUsActivity.class, new Intent());
        a.findViewById(R.id.fra_mybags_relative_weibo).performClick();
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        // The result array has one entry per requested permission, but the application still does
        // not hold them, so a toast and the settings dialog follow.
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode, asked, new int[asked.length]);
        assertEquals("微博分享需要权限，请同意后分享", ShadowToast.getTextOfLatestToast());
        assertEquals("当前应用缺少必要权限。\n请点击\"设置\"-\"权限\"-打开所需权限。\n最后点击两次后退按钮，即可返回。",
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));

        // Once every permission in PermissionUtil.allPermissions is granted, a fresh activity gets
        // past the permission step, and the share attempt ends in the SHARE_FAILED toast.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtil.allPermissions.toArray(new String[0]));
        AboutUsActivity b = open(AboutUsActivity.class, new Intent());
        b.findViewById(R.id.fra_mybags_relative_weibo).performClick();
        assertEquals(SHARE_FAILED, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePushChoiceIsShownAgainOnTheNextVisit() {
        // The first tap changes the switch from its initial checked state, which turns push off.
        AboutUsPushActivity a = open(AboutUsPushActivity.class, new Intent());
        ((CheckBox) a.findViewById(R.id.item_text_open_btn)).performClick();
        // A new activity must read the kept choice back: unchecked, and the last push log entry
        // starts with "pausePush".
        AboutUsPushActivity b = open(AboutUsPushActivity.class, new Intent());
        CheckBox push = b.findViewById(R.id.item_text_open_btn);
        assertFalse(push.isChecked());
        assertTrue(lastPushLog().startsWith("pausePush"));
        push.performClick();
        // Tapping again turns push back on, and a third visit shows it checked.
        assertTrue(open(AboutUsPushActivity.class, new Intent()).<CheckBox>findViewById(R.id.item_text_open_btn).isChecked());
    }

    @Test
    public void cancellingTheProtocolReturnsStatusOne() {
        RegisterProtocolActivity p = open(RegisterProtocolActivity.class, new Intent());
        p.findViewById(R.id.cancel).performClick();
        assertTrue(p.isFinishing());
        // Cancelling finishes with result code 2 and a "status" extra of 1, the values the caller
        // reads.
        assertEquals(2, shadowOf(p).getResultCode());
        assertEquals(1, shadowOf(p).getResultIntent().getIntExtra("status", 0));
    }

    @Test
    public void theOfflineBannerGoesWhenTheNetworkReturns() throws Exception {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The current network info is kept so it can be restored below.
        NetworkInfo wifi = cm.getActiveNetworkInfo();
        // With no active network, the page shows its base_net_view banner as soon as it opens.
        shadowOf(cm).setActiveNetworkInfo(null);
        WhatIsOFCActivity a = open(WhatIsOFCActivity.class, new Intent());
        View banner = a.findViewById(R.id.base_net_view);
        assertEquals(View.VISIBLE, banner.getVisibility());
        shadowOf(cm).setActiveNetworkInfo(wifi);
        // Restoring the network alone changes nothing until CONNECTIVITY_ACTION is broadcast;
        // settle() then lets the receiver run before the banner is checked.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        // The banner is hidden as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, banner.getVisibility());
    }
}
