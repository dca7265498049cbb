/*
 * Tests IndexActivity, the launcher screen: the splash, choosing a tab by extra, link, new intent
 * or back key, the dashboard figures compared with `server.store`, the tiles and banners, session
 * checks and silent token renewal, and the update dialog. Its static helpers (`launch`, `home`,
 * `text`, `shownTab`, `nextStarted`, `iconOf`) are shared with the debt tests. Each test starts
 * signed out with `splashState` reset. Time-based behaviour is driven by advancing the main looper
 * with `idleFor`.
 */
package com.evvolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evvolin.activity.AboutEvvolinActivity;
import com.evvolin.activity.AboutUsActivity;
import com.evvolin.activity.IndexActivity;
import com.evvolin.activity.InformationDisclosureActivity;
import com.evvolin.activity.InvestInformationActivity;
import com.evvolin.activity.LoginActivity;
import com.evvolin.activity.NewsAndMediaActicity;
import com.evvolin.activity.NewsOrMediaDetailsActivity;
import com.evvolin.activity.OFCInformationActivity;
import com.evvolin.base.BaseApplication;
import com.evvolin.framgent.AccountFragment;
import com.evvolin.framgent.DebtsTransferFragment;
import com.evvolin.framgent.IndexFragment;
import com.evvolin.framgent.InvestFragment;
import com.evvolin.framgent.OfcFragment;
import com.evvolin.stub.Store;
import com.evvolin.util.AppUtils;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The home jobs from the launcher, against the stand-in. The app's clock checks
 * (System.currentTimeMillis in these classes) follow the looper clock that the tests advance.
 */
@Config(instrumentedPackages = {"com.evvolin.base.BaseApplication", "com.evvolin.activity.IndexActivity"})
public class HomeJobsTest extends AppTestBase {
    private static final String PHONE = "13900000601";
    // Ordered by tab number, so the value of the `index` extra or the argument to `switchTab` can
    // index straight into this array.
    private static final Class<?>[] TABS = {IndexFragment.class, InvestFragment.class, DebtsTransferFragment.class,
            OfcFragment.class, AccountFragment.class};

    @Before
    public void signedOut() {
        AppUtils.loggedIn = false;
        AppUtils.token = "";
        AppUtils.saveToken(RuntimeEnvironment.getApplication(), "");
        // The splash test sets `SPLASH_NOT_SHOWN` itself to see the flipper start on child 0.
        AppUtils.splashState = AppUtils.FLAG_ONE;
    }

    static ActivityController<IndexActivity> launch(Intent intent) {
        // Setting the component explicitly keeps link intents aimed at IndexActivity. `setup` runs
        // the activity through create, start and resume.
        return Robolectric.buildActivity(IndexActivity.class, intent.setClassName("com.evvolin", IndexActivity.class.getName())).setup();
    }

    static IndexActivity home() throws Exception {
        final IndexActivity a = launch(new Intent(Intent.ACTION_MAIN)).get();
        // The data block becoming visible marks the end of the home load, so callers can read
        // figures and lists right away.
        waitFor("home data", () -> a.indexFragment.getView().findViewById(R.id.fra_index_data_ll).getVisibility() == View.VISIBLE);
        return a;
    }

    static String text(View root, int id) {
        // Throws ClassCastException if the id is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The tab fragment shown in the activity's content frame (fails when several are). */
    static Fragment shownTab(IndexActivity a) {
        // Tabs that are switched away stay added but hidden, so a tab counts as shown only if it
        // is added, not hidden and has a view. Returns null when no tab qualifies.
        Fragment shown = null;
        for (Fragment f : a.getFragmentManager().getFragments()) {
            if (f.isAdded() && !f.isHidden() && f.getView() != null) {
                assertTrue("two tabs shown", shown == null);
                shown = f;
            }
        }
        return shown;
    }

    static Intent nextStarted() {
        // Pops the next recorded start. It returns null once none are left, which tests use to
        // assert that nothing was started.
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void splashThenTabsChosenByExtraLinkOrBack() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BaseApplication);
        // With the splash enabled, the flipper starts on child 0. After 3 seconds of looper time
        // it shows child 1 with the home tab.
        AppUtils.splashState = AppUtils.SPLASH_NOT_SHOWN;
        ActivityController<IndexActivity> c = launch(new Intent(Intent.ACTION_MAIN));
        ViewFlipper flipper = c.get().findViewById(R.id.allFlipper);
        assertEquals(0, flipper.getDisplayedChild());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, flipper.getDisplayedChild());
        assertEquals(IndexFragment.class, shownTab(c.get()).getClass());

        IndexActivity byExtra = launch(new Intent().putExtra("index", 2)).get();
        assertEquals(1, ((ViewFlipper) byExtra.findViewById(R.id.allFlipper)).getDisplayedChild());
        assertEquals(DebtsTransferFragment.class, shownTab(byExtra).getClass());

        // Resolving the link first checks that the manifest routes it to IndexActivity. Its `id=3`
        // then selects OfcFragment.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("evvolin://index?id=3"));
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(IndexActivity.class.getName(), target.activityInfo.name);
        IndexActivity byLink = launch(link).get();
        assertEquals(OfcFragment.class, shownTab(byLink).getClass());

        // A new intent to the running activity switches it to tab 4. The back key then returns to
        // the home tab instead of leaving.
        c.newIntent(new Intent().putExtra("index", 4));
        settle();
        assertEquals(AccountFragment.class, shownTab(c.get()).getClass());
        c.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle();
        assertEquals(IndexFragment.class, shownTab(c.get()).getClass());
    }

    @Test
    public void dashboardShowsStandInDataAndPullToRefreshReloadsIt() throws Exception {
        Store.User user = signIn(PHONE);
        // Cleared so the message badge starts hidden.
        user.messages.clear();
        IndexActivity a = home();
        View root = a.indexFragment.getView();
        // Expected totals are summed from the store: `invested` over all projects and `sold` over
        // all debts, each shown through `Store.money` plus a suffix. Requiring `sold` to be
        // positive keeps the second check from comparing two zeros.
        BigDecimal invested = BigDecimal.ZERO, sold = BigDecimal.ZERO;
        for (JSONObject p : server.store.projects) {
            invested = invested.add(new BigDecimal(p.get("invested").toString()));
        }
        for (JSONObject d : server.store.debts) {
            sold = sold.add(new BigDecimal(d.get("sold").toString()));
        }
        assertEquals(Store.money(invested) + "元", text(root, R.id.fra_index_data_total_invest_amt));
        assertEquals(Store.money(sold) + "元", text(root, R.id.fra_index_data_total_debt_amt));
        assertTrue(sold.signum() > 0);
        ListView projects = root.findViewById(R.id.lv_first_invest), ofcs = root.findViewById(R.id.lv_first_ofc);
        // The home project list shows three rows, while the OFC list shows every OFC in the store.
        assertEquals(3, projects.getAdapter().getCount());
        assertEquals(server.store.ofcs.size(), ofcs.getAdapter().getCount());
        assertEquals(3, ((ViewGroup) root.findViewById(R.id.viewGroup)).getChildCount());
        View badge = a.findViewById(R.id.act_index_message_count);
        assertEquals(View.INVISIBLE, badge.getVisibility());

        // An unread message (`read` 0) appears only after `onRefresh` reloads, which makes the
        // badge visible.
        user.messages.add(new JSONObject().put("title", "系统消息").put("read", 0));
        a.indexFragment.onRefresh();
        waitFor("badge", () -> badge.getVisibility() == View.VISIBLE);
        // the refreshed banners load into the pages that the pager holds
        ViewPager banners = root.findViewById(R.id.viewpager);
        // The pager still holds three pages after moving to the next banner.
        banners.setCurrentItem(banners.getCurrentItem() + 1);
        assertEquals(3, banners.getChildCount());
    }

    @Test
    public void homeTilesOpenTheirTabsAndScreens() throws Exception {
        IndexActivity a = home();
        View root = a.indexFragment.getView();
        // Each pair is a tile id and the tab number it must show. The last tile goes back to tab 1
        // after tab 4, so a stale tab cannot pass.
        int[][] tabTiles = {{R.id.rl_invest, 1}, {R.id.rl_transferofclaims, 2}, {R.id.rl_next_firsttoofc, 3},
                {R.id.rl_account, 4}, {R.id.rl_next_firsttoinvest, 1}};
        for (int[] tile : tabTiles) {
            root.findViewById(tile[0]).performClick();
            settle();
            assertEquals(TABS[tile[1]], shownTab(a).getClass());
        }
        // Signed out, the loan, recharge and login-icon tiles all lead to LoginActivity. The
        // others open their own screens.
        Object[][] screenTiles = {{R.id.rl_loan, LoginActivity.class}, {R.id.rl_recharge, LoginActivity.class},
                {R.id.fra_index_login_iv, LoginActivity.class}, {R.id.rl_notice, NewsAndMediaActicity.class},
                {R.id.rl_information_disclosure, InformationDisclosureActivity.class},
                {R.id.rl_aboutleqian, AboutUsActivity.class}, {R.id.fra_index_agreement, AboutEvvolinActivity.class}};
        for (Object[] tile : screenTiles) {
            root.findViewById((Integer) tile[0]).performClick();
            assertEquals(((Class<?>) tile[1]).getName(), nextStarted().getComponent().getClassName());
        }

        ListView projects = root.findViewById(R.id.lv_first_invest);
        // Row 1 opens the project at store index 1 with an int `id` extra. Row 2 of the OFC list
        // passes `ofc_id` as a string.
        projects.performItemClick(projects.getAdapter().getView(1, null, projects), 1, 1);
        Intent project = nextStarted();
        assertEquals(InvestInformationActivity.class.getName(), project.getComponent().getClassName());
        assertEquals(server.store.projects.get(1).getInt("id"), project.getIntExtra("id", 0));
        ListView ofcs = root.findViewById(R.id.lv_first_ofc);
        ofcs.performItemClick(ofcs.getAdapter().getView(2, null, ofcs), 2, 2);
        Intent ofc = nextStarted();
        assertEquals(OFCInformationActivity.class.getName(), ofc.getComponent().getClassName());
        assertEquals(String.valueOf(server.store.ofcs.get(2).getInt("ofc_id")), ofc.getStringExtra("ofc_id"));

        ViewGroup banners = root.findViewById(R.id.viewpager);
        Set<String> opened = new HashSet<>();
        for (int i = 0; i < banners.getChildCount(); i++) {
            banners.getChildAt(i).performClick();
            Intent banner = nextStarted();
            // Each banner's intent becomes a short class name plus its `id`, `_id` and
            // `NewsOrMedias` extras, with absent extras printed as "null". A set is used so the
            // banners' order does not matter.
            opened.add(banner.getComponent().getShortClassName() + " " + banner.getExtras().get("id") + " "
                    + banner.getExtras().get("_id") + " " + banner.getExtras().get("NewsOrMedias"));
        }
        Set<String> expected = new HashSet<>();
        // The three banners are the first project, the first notice (`NewsOrMedias` true) and the
        // first media item (false).
        expected.add(".activity.InvestInformationActivity " + server.store.projects.get(0).getInt("id") + " null null");
        expected.add(".activity.NewsOrMediaDetailsActivity null " + server.store.notices.get(0).getInt("media_id") + " true");
        expected.add(".activity.NewsOrMediaDetailsActivity null " + server.store.media.get(0).getInt("media_id") + " false");
        assertEquals(expected, opened);
    }

    @Test
    public void sessionCheckKeepsAValidTokenAndDropsAnExpiredOne() throws Exception {
        Store.User user = signIn(PHONE);
        // The token saved by `signIn` remains. The launch checks it with the server, sets
        // `loggedIn` back to true and shows the logged-in icon.
        AppUtils.loggedIn = false;
        IndexActivity a = launch(new Intent(Intent.ACTION_MAIN)).get();
        waitFor("session confirmed", () -> AppUtils.loggedIn);
        assertEquals(user.token, AppUtils.getToken(a));
        assertEquals(R.mipmap.login, iconOf(a));

        // A random token unknown to the server is dropped on launch. The saved token is cleared to
        // "" and the logged-out icon returns.
        AppUtils.saveToken(a, Store.hex(16));
        IndexActivity b = launch(new Intent(Intent.ACTION_MAIN)).get();
        waitFor("session dropped", () -> !AppUtils.loggedIn);
        assertEquals("", AppUtils.getToken(b));
        assertEquals(R.mipmap.index_unlogin, iconOf(b));
    }

    static int iconOf(IndexActivity a) {
        // The shadow drawable records which resource it was made from, so the icon can be compared
        // to a mipmap id.
        return shadowOf(((ImageView) a.indexFragment.getView().findViewById(R.id.fra_index_login_iv)).getDrawable()).getCreatedFromResId();
    }

    /** Puts the app in the background (all activities stopped), waits, then brings it back. */
    static void awayFor(ActivityController<IndexActivity> c, Duration away) {
        // Marking the process as cached while its activities are stopped makes the app see itself
        // as in the background. It is set back to foreground before restart and resume.
        ActivityManager am = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo("com.evvolin", android.os.Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(am).setProcesses(Collections.singletonList(process));
        c.pause().stop();
        // Advances the looper clock, which the app's time checks follow, by the whole absence.
        shadowOf(Looper.getMainLooper()).idleFor(away);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        c.restart().resume();
    }

    @Test
    public void tokenIsRenewedSilentlyAfterMoreThanFiveMinutesAway() throws Exception {
        Store.User user = signIn(PHONE);
        String old = user.token;
        ActivityController<IndexActivity> c = launch(new Intent(Intent.ACTION_MAIN));
        waitFor("session confirmed", () -> AppUtils.loggedIn);
        // 301 seconds is just past five minutes. The renewed token must differ from the old one
        // and equal the server's current token, both as saved and in memory.
        awayFor(c, Duration.ofSeconds(301));
        waitFor("token renewed", () -> !old.equals(AppUtils.getToken(c.get())));
        assertEquals(user.token, AppUtils.getToken(c.get()));
        assertEquals(user.token, AppUtils.token);
        assertFalse(old.equals(user.token));
    }

    @Test
    public void updateDialogWhenTheStandInOffersANewerVersion() throws Exception {
        int current = server.info.latestVersion;
        // Offering a version 100 higher makes the app prompt. The original value is restored in
        // `finally` so later launches see no update.
        server.info.latestVersion = current + 100;
        try {
            launch(new Intent(Intent.ACTION_MAIN));
            waitFor("update dialog", () -> ShadowDialog.getLatestDialog() != null);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("发现新版本", text(dialog.getWindow().getDecorView(), R.id.dialog_two_title));
            assertTrue(text(dialog.getWindow().getDecorView(), R.id.dialog_two_message).contains(String.valueOf(current + 100)));
            dialog.findViewById(R.id.dialog_two_positiveButton).performClick();
            Intent browser = nextStarted();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            // The positive button opens a VIEW intent for `download/evvolin-<version>.apk` under
            // the server's base URL.
            assertEquals(server.baseUrl() + "download/evvolin-" + (current + 100) + ".apk", browser.getDataString());
        } finally {
            server.info.latestVersion = current;
        }
    }

    @Test
    public void everyTabOpensWhenNotLoggedIn() throws Exception {
        IndexActivity a = home();
        for (int tab = 0; tab < 5; tab++) {
            // Every tab, 0 to 4, must open while signed out, report its number through
            // `getCurrentTab` and show the matching fragment.
            a.switchTab(tab);
            settle();
            assertEquals(tab, a.getCurrentTab());
            assertEquals(TABS[tab], shownTab(a).getClass());
        }
        // Runs pending work before the test ends.
        settle();
    }
}
