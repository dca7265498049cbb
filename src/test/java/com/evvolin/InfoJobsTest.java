/*
 * Opens each information screen through its intent and checks its title, the HTML or URL its web
 * view was given, the activities it starts and the result it sets. Small static helpers carry the
 * shared steps: open builds and resumes an activity, started drains the queue of started intents
 * until one names a class, page and listOf wait for content that arrives after setup, and tab
 * finds a ViewPager page by its fragment tag. Every test starts signed out. Tests that need a user
 * call signIn, and some read or add records in server.store directly.
 */
package com.evvolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.evvolin.activity.AboutEvvolinActivity;
import com.evvolin.activity.AboutUsActivity;
import com.evvolin.activity.AboutUsPushActivity;
import com.evvolin.activity.IndexActivity;
import com.evvolin.activity.InformationDisclosureActivity;
import com.evvolin.activity.InvestDiaryActivity;
import com.evvolin.activity.LeadIntroduceActivity;
import com.evvolin.activity.MediaSourceActivity;
import com.evvolin.activity.NewsAndMediaActicity;
import com.evvolin.activity.NewsOrMediaDetailsActivity;
import com.evvolin.activity.NonetActivity;
import com.evvolin.activity.RegisterAgreementActivity;
import com.evvolin.activity.RegisterProtocolActivity;
import com.evvolin.activity.ShowPdfActivity;
import com.evvolin.activity.ShowPicDialogActivity;
import com.evvolin.activity.WhatIsOFCActivity;
import com.evvolin.stub.Store;
import com.evvolin.util.AppUtils;
import com.evvolin.view.PullListView;
import com.joanzapata.pdfview.PDFView;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The information pages and the picture dialog against the stand-in. */
public class InfoJobsTest extends AppTestBase {
    /**
     * Every share button tested here, in the detail page, About us and the diary, must end with
     * this same toast.
     */
    static final String SHARE_FAILED = "分享失败：分享不可用：本版本未接入分享平台";

    @Before
    public void signedOut() {
        // Session fields in AppUtils are static, so they are cleared before each test.
        AppUtils.loggedIn = false;
        AppUtils.token = "";
    }

    static <T extends Activity> T open(Class<T> c, Intent intent) {
        // setup() runs create, start and resume before the activity is returned.
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    static Intent started(Class<?> c) {
        // Each getNextStartedActivity call removes an intent from the queue, so intents for other
        // classes that come before the match are dropped; when the queue runs empty the test fails
        // with an AssertionError.
        for (Intent i; (i = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && c.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        throw new AssertionError(c.getSimpleName() + " not started");
    }

    static String text(View root, int id) {
        // Throws ClassCastException if the id names something other than a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String title(Activity a, int titleId) {
        // The title bar is its own included view, so title_tv is looked up inside the view with
        // titleId, not across the whole screen.
        return text(a.findViewById(titleId), R.id.title_tv);
    }

    /** The HTML the web view was last given, once it has been given some. */
    static String page(WebView web) throws Exception {
        // Polls because the HTML can be handed to the web view after setup has returned.
        waitFor("page", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    static Fragment tab(Activity a, int position) {
        // The tag "android:switcher:<pager id>:<position>" is the one FragmentPagerAdapter gives
        // its pages; the result is null until that page has been created.
        return a.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
    }

    /** The list of a NewsFragment/MediaFragment once its first page has arrived (12 rows + header + footer). */
    static PullListView listOf(Fragment f) throws Exception {
        PullListView list = f.getView().findViewById(R.id.lv_news);
        waitFor("list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 14);
        return list;
    }

    static void clickRow(ListView list, int position) {
        // The row view is built fresh with a null convertView, and its position also serves as the
        // id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    static void clickInDialog(int id) throws Exception {
        latestDialog().findViewById(id).performClick();
        // settle lets the work started by the click finish before the caller asserts.
        settle();
    }

    @Test
    public void noticeAndMediaListsOpenTheirDetails() throws Exception {
        NewsAndMediaActicity a = open(NewsAndMediaActicity.class, new Intent());
        assertEquals("公告/动态", title(a, R.id.act_news_medias_title));
        ListView notices = listOf(tab(a, 0));
        // Position 0 is the header, so position 1 is the first notice; clicking position 2
        // therefore opens notices.get(1).
        assertEquals("平台公告第1期", text(notices.getAdapter().getView(1, null, notices), R.id.item_notice_tv1));
        clickRow(notices, 2);
        Intent notice = started(NewsOrMediaDetailsActivity.class);
        assertEquals(server.store.notices.get(1).getInt("media_id"), notice.getIntExtra("_id", 0));
        assertTrue(notice.getBooleanExtra("NewsOrMedias", false));

        ((ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(1);
        settle();
        PullListView media = listOf(tab(a, 1));
        assertEquals("媒体报道第1篇", text(media.getAdapter().getView(1, null, media), R.id.item_notice_tv1));
        // Row 1 is media.get(0); the media list sends NewsOrMedias false where the notice list
        // sent true.
        clickRow(media, 1);
        Intent item = started(NewsOrMediaDetailsActivity.class);
        assertEquals(server.store.media.get(0).getInt("media_id"), item.getIntExtra("_id", 0));
        assertFalse(item.getBooleanExtra("NewsOrMedias", true));

        // Reaching the last row and going idle loads page 2, after which the count is every media
        // item plus header and footer; a second scroll finds no more and toasts.
        scrollToEnd(media);
        waitFor("page 2", () -> media.getAdapter().getCount() == server.store.media.size() + 2);
        scrollToEnd(media);
        assertEquals("没有更多内容", ShadowToast.getTextOfLatestToast());
    }

    static void scrollToEnd(PullListView list) throws Exception {
        // Selecting the last row and then calling the idle scroll state by hand is how the list's
        // own scroll listener is made to see the end.
        list.setSelection(list.getCount() - 1);
        settle();
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    @Test
    public void detailShowsTheItemItsSourceAndShares() throws Exception {
        JSONObject m = server.store.media.get(2);
        NewsOrMediaDetailsActivity a = open(NewsOrMediaDetailsActivity.class,
                new Intent().putExtra("_id", m.getInt("media_id")).putExtra("NewsOrMedias", false));
        WebView web = a.findViewById(R.id.act_notice_details_webview);
        assertTrue(page(web).contains(m.getString("media_content")));
        assertEquals("动态详情", title(a, R.id.act_notice_details_title));
        assertEquals(m.getString("media_title"), text(a.getWindow().getDecorView(), R.id.act_notice_details_media_title));
        // For media items the time is followed by a source label, and the source name sits in a
        // separate view.
        assertEquals(m.getString("media_time") + "    来源：", text(a.getWindow().getDecorView(), R.id.act_notice_details_media_time));
        assertEquals("财经日报", text(a.getWindow().getDecorView(), R.id.act_notice_details_media_source));

        a.findViewById(R.id.act_notice_details_media_source).performClick();
        Intent source = started(MediaSourceActivity.class);
        // The source URL is the server base, "source/" and the item's media_id;
        // MediaSourceActivity loads exactly that URL.
        String url = server.baseUrl() + "source/" + m.getInt("media_id");
        assertEquals(url, source.getStringExtra("media_source_url"));
        MediaSourceActivity s = open(MediaSourceActivity.class, source);
        assertEquals(url, shadowOf((WebView) s.findViewById(R.id.act_media_source_webview)).getLastLoadedUrl());

        a.findViewById(R.id.act_notice_details_share).performClick();
        assertEquals("把此新闻分享给好友", text(latestDialog().getWindow().getDecorView(), R.id.share_title));
        clickInDialog(R.id.share_relative_weixin);
        assertEquals(SHARE_FAILED, ShadowToast.getTextOfLatestToast());

        JSONObject n = server.store.notices.get(2);
        // A deep link carrying a notice's id must resolve, through the manifest, to the detail
        // activity.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("evvolin://news?id=" + n.getInt("media_id")));
        assertEquals(NewsOrMediaDetailsActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        NewsOrMediaDetailsActivity b = open(NewsOrMediaDetailsActivity.class, link);
        assertTrue(page((WebView) b.findViewById(R.id.act_notice_details_webview)).contains(n.getString("media_content")));
        // With no NewsOrMedias extra the linked item is shown as a notice: notice title, and time
        // with no source label.
        assertEquals("公告详情", title(b, R.id.act_notice_details_title));
        assertEquals(n.getString("media_time"), text(b.getWindow().getDecorView(), R.id.act_notice_details_media_time));
    }

    @Test
    public void informationDisclosureShowsNineTabs() throws Exception {
        InformationDisclosureActivity a = open(InformationDisclosureActivity.class, new Intent());
        assertEquals("信息披露", title(a, R.id.act_mydebts_title));
        ViewPager pager = a.findViewById(R.id.viewpager);
        String[] titles = {"信披声明", "备案信息", "组织信息", "审核信息", "经营信息", "重大事项", "示例公告", "示例动态", "合作伙伴"};
        for (int i = 0; i < titles.length; i++) {
            // Each page is selected and settled first so that tab(a, i) finds a created fragment.
            pager.setCurrentItem(i);
            settle();
            assertEquals(titles[i], pager.getAdapter().getPageTitle(i));
            View v = tab(a, i).getView();
            // Page 4 loads a URL, pages 6 and 7 hold the notice and media lists, and all other
            // pages get HTML that names their own title.
            if (i == 4) {
                assertEquals(server.baseUrl() + "h5/disclosure?flag=app", shadowOf((WebView) v.findViewById(R.id.fra_leader_webview)).getLastLoadedUrl());
            } else if (i == 6 || i == 7) {
                assertEquals(i == 6 ? "平台公告第1期" : "媒体报道第1篇", text(listOf(tab(a, i)).getAdapter().getView(1, null, null), R.id.item_notice_tv1));
            } else {
                assertTrue(titles[i], page(v.findViewById(R.id.fra_leader_webview)).contains("平台" + titles[i] + "按监管要求公开披露"));
            }
        }
    }

    @Test
    public void platformDocumentsByIndex() throws Exception {
        // Each row holds the index extra, the expected title, the heading the HTML starts with,
        // and the index the home button must pass on, where -1 means none. Index 1 is not listed,
        // and 4 and 5 share a heading.
        Object[][] docs = {{0, "示例平台简介", "平台介绍", 0}, {2, "项目出让规则", "出让规则", 4}, {3, "示例产品转让规则", "转让规则", 4},
                {4, "《网络借贷风险揭示书》样本", "风险揭示书", 0}, {5, "信息系统安全等级保护备案证明", "风险揭示书", 0},
                {6, "什么是银行存管", "银行存管", 4}, {7, "《划转资金协议》样本", "划转资金协议", 4}, {8, "风险提示与出借限制", "出借风险与限额", -1}};
        for (Object[] d : docs) {
            AboutEvvolinActivity a = open(AboutEvvolinActivity.class, new Intent().putExtra("index", (Integer) d[0]));
            assertEquals(d[1], title(a, R.id.title_aboutleqian_webview));
            assertTrue(page(a.findViewById(R.id.act_about_evvolin_webview)).startsWith("<h3>" + d[2] + "</h3>"));
            // The home button sits inside the included title bar; it starts IndexActivity with
            // CLEAR_TOP set.
            a.findViewById(R.id.title_aboutleqian_webview).findViewById(R.id.title_home_iB).performClick();
            Intent home = started(IndexActivity.class);
            assertEquals(d[0] + " home", d[3], home.getIntExtra("index", -1));
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        // With no index extra the screen shows the same introduction as index 0.
        AboutEvvolinActivity intro = open(AboutEvvolinActivity.class, new Intent());
        assertTrue(page(intro.findViewById(R.id.act_about_evvolin_webview)).startsWith("<h3>平台介绍</h3>"));
    }

    @Test
    public void registrationAgreementAndProtocolPages() throws Exception {
        RegisterAgreementActivity agreement = open(RegisterAgreementActivity.class, new Intent());
        assertEquals("示例平台使用协议", title(agreement, R.id.title_aboutleqian_webview));
        assertTrue(page(agreement.findViewById(R.id.act_about_evvolin_webview)).startsWith("<h3>注册协议</h3>"));

        RegisterProtocolActivity p = open(RegisterProtocolActivity.class, new Intent());
        WebView web = p.findViewById(R.id.webview);
        assertTrue(page(web).startsWith("<h3>注册协议</h3>"));
        p.findViewById(R.id.confirm).performClick();
        // page() would return at once here because HTML is already loaded, so the wait checks the
        // new HTML directly.
        waitFor("sample", () -> shadowOf(web).getLastLoadDataWithBaseURL().data.startsWith("<h3>风险揭示书</h3>"));
        assertEquals("《网络借贷风险揭示书》样本", title(p, R.id.title));
        assertEquals(View.GONE, p.findViewById(R.id.cancel).getVisibility());
        assertEquals("我已了解", text(p.getWindow().getDecorView(), R.id.confirm));
        assertFalse(p.isFinishing());
        // The second confirm ends the screen with result code 2 and a status extra of 2.
        p.findViewById(R.id.confirm).performClick();
        assertTrue(p.isFinishing());
        assertEquals(2, shadowOf(p).getResultCode());
        assertEquals(2, shadowOf(p).getResultIntent().getIntExtra("status", 0));
    }

    @Test
    public void aboutUsRowsOpenTheirScreensCallAndShare() throws Exception {
        Store.User u = signIn("13900001501");
        AboutUsActivity a = open(AboutUsActivity.class, new Intent());
        // recommendUrl and shareContent are private fields filled from server replies; the wait
        // ends when the referral URL carries the user's phone.
        waitFor("share texts", () -> (server.baseUrl() + "register?referrer=" + u.phone).equals(field(a, "recommendUrl")));
        assertEquals("已有" + server.store.users.size() + "位用户在示例平台出借，在售项目" + server.store.projects.size() + "个", field(a, "shareContent"));

        // Only the agreement row passes an index, 4; the other rows send none, so the default -1
        // is read back.
        Object[][] rows = {{R.id.about, AboutEvvolinActivity.class}, {R.id.agreement, AboutEvvolinActivity.class},
                {R.id.push, AboutUsPushActivity.class}, {R.id.order, LeadIntroduceActivity.class}};
        for (Object[] row : rows) {
            a.findViewById((Integer) row[0]).performClick();
            Intent i = started((Class<?>) row[1]);
            assertEquals(row[0].equals(R.id.agreement) ? 4 : -1, i.getIntExtra("index", -1));
        }

        a.findViewById(R.id.phone).performClick();
        assertEquals("400-555-0100", text(latestDialog().getWindow().getDecorView(), R.id.dialog_two_message));
        // The positive button dials the number shown in the dialog as a tel: URI.
        clickInDialog(R.id.dialog_two_positiveButton);
        Intent dial = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:400-555-0100", dial.getDataString());

        a.findViewById(R.id.web).performClick();
        clickInDialog(R.id.dialog_two_positiveButton);
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.demo.example", browser.getDataString());

        a.findViewById(R.id.wechat).performClick();
        assertEquals("请在打开的微信中添加“示例”", text(latestDialog().getWindow().getDecorView(), R.id.dialog_two_message));
        // No app in the test environment handles this request, so only the not-installed toast
        // appears.
        clickInDialog(R.id.dialog_two_positiveButton);
        assertEquals("尚未安装微信，请先下载安装", ShadowToast.getTextOfLatestToast());

        for (int row : new int[]{R.id.fra_mybags_relative_weixin, R.id.fra_mybags_relative_pengyou, R.id.fra_mybags_relative_qq,
                R.id.fra_mybags_relative_qzone}) {
            // The toast is reset each time so the assertion sees the toast from this row and not
            // from the one before.
            ShadowToast.reset();
            a.findViewById(row).performClick();
            assertEquals(SHARE_FAILED, ShadowToast.getTextOfLatestToast());
        }
    }

    static String field(Object o, String name) throws Exception {
        // getDeclaredField searches only the object's own class, not its superclasses, and the
        // cast fails for a field that is not a String.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (String) f.get(o);
    }

    @Test
    public void pushSwitchPausesAndResumesPush() throws Exception {
        AboutUsPushActivity a = open(AboutUsPushActivity.class, new Intent());
        assertEquals("通知设置", title(a, R.id.act_aboutus_push_title));
        CheckBox push = a.findViewById(R.id.item_text_open_btn);
        // The switch starts checked; each click flips it, and a pause or resume line must then be
        // logged.
        assertTrue(push.isChecked());
        push.performClick();
        assertFalse(push.isChecked());
        assertTrue(lastPushLog().startsWith("pausePush"));
        push.performClick();
        assertTrue(push.isChecked());
        assertTrue(lastPushLog().startsWith("resumePush"));
    }

    /** The last line the push stand-in wrote through the app's push logger. */
    static String lastPushLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("com.evvolin");
        // Scans newest first; returns an empty string when no push line exists, so a startsWith
        // check fails rather than throwing.
        for (int i = logs.size() - 1; i >= 0; i--) {
            if (logs.get(i).msg.contains("Push")) {
                return logs.get(i).msg;
            }
        }
        return "";
    }

    @Test
    public void investDiaryShowsTheUsersFiguresAndItsLinksWork() throws Exception {
        Store.User u = signIn("13900001502");
        // The two investments are added together inside a block synchronized on the store.
        synchronized (server.store) {
            server.store.investments.add(new JSONObject().put("invest_id", server.store.nextId()).put("user_id", u.id)
                    .put("project_id", 1001).put("kind", "project").put("amount", new BigDecimal("5000")).put("status", 1));
            server.store.investments.add(new JSONObject().put("invest_id", server.store.nextId()).put("user_id", u.id)
                    .put("project_id", 1002).put("kind", "project").put("amount", new BigDecimal("800")).put("status", 0));
        }
        InvestDiaryActivity a = open(InvestDiaryActivity.class, new Intent());
        assertEquals("出借日记", title(a, R.id.title_aboutleqian_webview));
        WebView web = a.findViewById(R.id.act_about_evvolin_webview);
        // Only the status-1 investment is counted: one entry and 5,000.00, while the 800 with
        // status 0 is left out.
        assertTrue(page(web).contains("我在示例平台已出借1笔，累计出借5,000.00元"));

        // The web view client is called directly to stand for a link click; the custom-scheme
        // links are handled and return true.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "evvolin://shareDiary"));
        assertEquals("把日记分享给好友", text(latestDialog().getWindow().getDecorView(), R.id.share_title));
        clickInDialog(R.id.share_relative_pengyou);
        assertEquals(SHARE_FAILED, ShadowToast.getTextOfLatestToast());

        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "evvolin://index"));
        Intent home = started(IndexActivity.class);
        assertEquals(1, home.getIntExtra("index", -1));
        // An ordinary https link is also handled, yet starts no activity.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.demo.example/"));
        assertNull(shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void whatIsOfcShowsTheDescription() throws Exception {
        WhatIsOFCActivity a = open(WhatIsOFCActivity.class, new Intent());
        assertEquals("什么是OFC", title(a, R.id.title_aboutleqian_webview));
        assertTrue(page(a.findViewById(R.id.act_about_evvolin_webview)).contains("OFC是线下金融服务中心"));
    }

    @Test
    public void downloadedContractOpensWithItsPage() throws Exception {
        Store.User u = signIn("13900001503");
        // The contract is downloaded with the user's token into a file named 4.pdf, and its path
        // is handed over in the pdf extra.
        File contract = AppUtils.downloadFile(AppUtils.BASE_URL + "rest/my/contract/common/4?id=1001&token=" + u.token, "4.pdf");
        ShowPdfActivity a = open(ShowPdfActivity.class, new Intent().putExtra("pdf", contract.getPath()));
        PDFView pdf = a.findViewById(R.id.pdfView);
        // pageCount is private to PDFView and is read by reflection; the downloaded contract has
        // one page.
        Field pages = PDFView.class.getDeclaredField("pageCount");
        pages.setAccessible(true);
        assertEquals(1, pages.get(pdf));
        a.findViewById(R.id.pdf_title_aboutus).findViewById(R.id.title_back_iB).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void pictureDialogReturnsTheChoice() {
        // Each choice uses a new activity; picking one finishes with result code 100 and the
        // choice in the tag extra.
        for (Object[] choice : new Object[][]{{R.id.show_btn_showpic, "showpic"}, {R.id.show_btn_camera, "camera"}}) {
            ShowPicDialogActivity a = open(ShowPicDialogActivity.class, new Intent());
            a.findViewById((Integer) choice[0]).performClick();
            assertTrue(a.isFinishing());
            assertEquals(100, shadowOf(a).getResultCode());
            assertEquals(choice[1], shadowOf(a).getResultIntent().getStringExtra("tag"));
        }
        ShowPicDialogActivity c = open(ShowPicDialogActivity.class, new Intent());
        // Cancel finishes without setting a result, so the code stays RESULT_CANCELED.
        c.findViewById(R.id.show_btn_cancel).performClick();
        assertTrue(c.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(c).getResultCode());
    }

    @Test
    public void offlineBannerOpensTheNoNetworkPage() throws Exception {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // With no active network the base screen shows its offline banner.
        shadowOf(cm).setActiveNetworkInfo(null);
        WhatIsOFCActivity a = open(WhatIsOFCActivity.class, new Intent());
        View banner = a.findViewById(R.id.base_net_view);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        // Started activities are only queued, never launched, so the queued intent is used to
        // build NonetActivity by hand.
        NonetActivity n = open(NonetActivity.class, started(NonetActivity.class));
        assertEquals("无线网络连接", title(n, R.id.act_nonet_title));
        n.findViewById(R.id.act_nonet_title).findViewById(R.id.title_back_iB).performClick();
        assertTrue(n.isFinishing());
    }
}
