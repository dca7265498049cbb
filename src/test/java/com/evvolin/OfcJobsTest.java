/*
 * Tests the OFC tab and detail screens, the loan and OFC-join applications, the lead-investor
 * pages and the multi-image picker under Robolectric against the test server. Gallery is a content
 * provider registered as MediaStore, serving GALLERY_SIZE small PNG files written once to the temp
 * directory. prepare runs before each test: it signs the app out, grants storage permissions, and
 * makes AlbumManager reload from that gallery. Form tests chain three helpers. pick taps the file
 * row and opens MultiUploadActivity from the captured result request, ticks cells, and delivers
 * the picker's result back to the form. submitWhenPacked then repeats the submit until image
 * packing is done, and the outcome is read from the screen and from server.ofc records.
 */
package com.evvolin;

import static com.evvolin.HomeJobsTest.home;
import static com.evvolin.HomeJobsTest.shownTab;
import static com.evvolin.HomeJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvolin.activity.AboutUsActivity;
import com.evvolin.activity.IndexActivity;
import com.evvolin.activity.InvestInformationActivity;
import com.evvolin.activity.JoinOFCActivity;
import com.evvolin.activity.LeadApplyActivity;
import com.evvolin.activity.LeadIntroduceActivity;
import com.evvolin.activity.LoanActivity;
import com.evvolin.activity.MultiUploadActivity;
import com.evvolin.activity.OFCInformationActivity;
import com.evvolin.activity.success.LeadApplySuccessActivity;
import com.evvolin.framgent.LeaderApplyFragment;
import com.evvolin.framgent.LeaderFragment;
import com.evvolin.framgent.LeaderListFragment;
import com.evvolin.framgent.OfcFragment;
import com.evvolin.stub.OfcRoutes;
import com.evvolin.stub.Store;
import com.evvolin.util.AppUtils;
import com.evvolin.view.multifile.AlbumManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The OFC, loan and lead-investor jobs against the stand-in. */
public class OfcJobsTest extends AppTestBase {
    /**
     * The gallery's image count. The picker test expects the grid to show exactly this many cells,
     * a number separate from the picker's limit of 15.
     */
    static final int GALLERY_SIZE = 17;

    /** The device's image gallery as MediaStore serves it: GALLERY_SIZE small PNG files. */
    public static class Gallery extends ContentProvider {
        /**
         * Static and shared by every test in the JVM. prepare fills it once under its own lock,
         * and a test that adds a path removes it in a finally block.
         */
        static final List<String> paths = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String path : paths) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++) {
                    row[i] = MediaStore.Images.Media.DATA.equals(projection[i]) ? path : "1";
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every uri is reported as a PNG, matching the files that prepare writes.
            return "image/png";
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

    /** Session cleared, storage permission granted, the gallery in place and read afresh by the app's album list. */
    static void prepare() throws Exception {
        AppUtils.loggedIn = false;
        AppUtils.token = "";
        // The token is cleared both in memory and in saved storage, so a new screen cannot find an
        // earlier test's session.
        AppUtils.saveToken(RuntimeEnvironment.getApplication(), "");
        AppUtils.splashState = AppUtils.FLAG_ONE;
        // With both storage permissions granted, the album loader can read the gallery without a
        // permission prompt.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        synchronized (Gallery.paths) {
            // The files are written only when the list is empty, so repeated set-ups reuse them
            // instead of appending 17 more paths each time.
            if (Gallery.paths.isEmpty()) {
                File dir = new File(System.getProperty("java.io.tmpdir"), "evvolin-gallery");
                dir.mkdirs();
                for (int i = 1; i <= GALLERY_SIZE; i++) {
                    File png = new File(dir, "IMG_" + i + ".png");
                    // A blank 4×4 RGB image is enough to produce a valid PNG file.
                    ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
                    Gallery.paths.add(png.getAbsolutePath());
                }
            }
        }
        // Registering under MediaStore.AUTHORITY routes the app's MediaStore image queries to
        // Gallery.query.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        AlbumManager.getInstance().init(RuntimeEnvironment.getApplication());
        // init comes first because loadAlbums uses the AlbumManager set up by it.
        AlbumManager.getInstance().loadAlbums(true);
    }

    @Before
    public void setUp() throws Exception {
        prepare();
    }

    /** A signed-in user with the bank custody (real-name) account opened. */
    static Store.User verified(String phone) {
        Store.User user = signIn(phone);
        user.xwStatus = 1;
        // substring(9) of an 11-digit phone keeps its last two digits, so each test user gets a
        // distinct real name that can be compared with the forms.
        user.realName = "张" + phone.substring(9);
        return user;
    }

    static String dialogMessage() {
        // Returns null when there is no dialog, when the latest one is not showing, or when it has
        // no one-button message view. This lets waits poll it safely.
        Dialog d = ShadowDialog.getLatestDialog();
        TextView message = d == null || !d.isShowing() ? null : d.findViewById(R.id.dialog_one_message);
        return message == null ? null : message.getText().toString();
    }

    /** The next started activity of that class (other starts before it are skipped). */
    static Intent started(Class<?> c) {
        // Each call takes starts off the queue, so starts of other classes seen before the match
        // are lost to later checks. When the queue runs out, the test fails.
        for (Intent i; (i = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && c.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        throw new AssertionError(c.getSimpleName() + " not started");
    }

    static <T extends Activity> T open(Class<T> c, Intent intent) {
        // setup runs create, start and resume, so the returned activity already has its views and
        // has sent its first requests.
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    /** Taps the grid cell's toggle as a user picks or drops an image. */
    static void tick(MultiUploadActivity picker, int position) {
        GridView grid = picker.findViewById(R.id.myGrid);
        // getView with a null convert view creates a fresh cell from the adapter, so the click
        // goes through the adapter's toggle listener even when the grid has not laid out its
        // children.
        grid.getAdapter().getView(position, null, grid).findViewById(R.id.item_multifile_toggle).performClick();
    }

    /** Taps the screen's file row, picks the first n gallery images, taps 完成 and hands the result back. */
    static ArrayList<String> pick(Activity host, View fileRow, int n) throws Exception {
        fileRow.performClick();
        // The file row must start the picker for a result. The captured request provides both the
        // picker's intent and the target for the reply.
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(MultiUploadActivity.class.getName(), request.intent.getComponent().getClassName());
        MultiUploadActivity picker = open(MultiUploadActivity.class, request.intent);
        for (int i = 0; i < n; i++) {
            tick(picker, i);
        }
        picker.findViewById(R.id.ok_button).performClick();
        assertEquals(200, shadowOf(picker).getResultCode());
        // The picker's result code 200 and intent are fed back into the host's result handling,
        // and settle then lets the host update its file label.
        shadowOf(host).receiveResult(request.intent, 200, shadowOf(picker).getResultIntent());
        settle();
        return shadowOf(picker).getResultIntent().getStringArrayListExtra("path");
    }

    /** Taps submit until the picked images are packed (the screen asks to retry while it packs them). */
    static void submitWhenPacked(View button) throws Exception {
        // Each poll taps submit again. If the retry-while-packing message is shown, it is
        // dismissed and the poll fails. Any other outcome ends the wait, so a tap that did submit
        // is not repeated.
        waitFor("images packed", () -> {
            button.performClick();
            if ("图片正在压缩，请稍后重试".equals(dialogMessage())) {
                ShadowDialog.getLatestDialog().dismiss();
                return false;
            }
            return true;
        });
    }

    static OfcFragment ofcTab() throws Exception {
        IndexActivity a = home();
        a.findViewById(R.id.menu_ofc_rlayout).performClick();
        // settle lets the tab switch finish before shownTab looks up the visible fragment.
        settle();
        OfcFragment tab = (OfcFragment) shownTab(a);
        ListView list = tab.getView().findViewById(R.id.lv_ofc);
        // The adapter is set only once the OFC list has loaded, so a non-null adapter marks the
        // end of loading.
        waitFor("OFC list", () -> list.getAdapter() != null);
        return tab;
    }

    static OFCInformationActivity ofcDetails(int ofcId) throws Exception {
        OFCInformationActivity a = open(OFCInformationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OFCInformationActivity.class).putExtra("ofc_id", "" + ofcId));
        // A non-empty name in the header card shows that the details request has answered.
        waitFor("OFC details", () -> text(a.findViewById(R.id.ofc_information_item), R.id.item_ofc_name).length() > 0);
        return a;
    }

    static LoanActivity loanScreen() throws Exception {
        IndexActivity home = home();
        home.indexFragment.getView().findViewById(R.id.rl_loan).performClick();
        // The loan entry on the home fragment starts LoanActivity. Its captured intent is then
        // opened as a real activity.
        return open(LoanActivity.class, started(LoanActivity.class));
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void ofcTabListsTheOfcsAndOpensOne() throws Exception {
        OfcFragment tab = ofcTab();
        ListView list = tab.getView().findViewById(R.id.lv_ofc);
        assertEquals(server.store.ofcs.size(), list.getAdapter().getCount());
        for (int i = 0; i < server.store.ofcs.size(); i++) {
            JSONObject o = server.store.ofcs.get(i);
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(o.getString("ofc_name"), text(row, R.id.item_ofc_name));
            assertEquals("" + o.getInt("ofc_id"), text(row, R.id.item_ofc_num2));
            assertEquals("" + o.getInt("ofc_phone"), text(row, R.id.item_ofc_phonenumber2));
            // The "公司：" prefix is expected only when ofc_out is not 1. OFCs with ofc_out 1 show
            // the company name alone.
            assertEquals((o.getInt("ofc_out") == 1 ? "" : "公司：") + o.getString("ofc_company_name"), text(row, R.id.item_ofc_company));
        }
        assertEquals(View.GONE, tab.getView().findViewById(R.id.loading_list_bg).getVisibility());
        // Tapping row 1 must start the details screen with that OFC's id as a String.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals("" + server.store.ofcs.get(1).getInt("ofc_id"), started(OFCInformationActivity.class).getStringExtra("ofc_id"));
    }

    @Test
    public void ofcDetailsShowProfileSkillsHonoursAndCallTheOfc() throws Exception {
        JSONObject o = server.store.ofcs.get(0);
        OFCInformationActivity a = ofcDetails(o.getInt("ofc_id"));
        View card = a.findViewById(R.id.ofc_information_item);
        assertEquals("公司：" + o.getString("ofc_company_name"), text(card, R.id.item_ofc_company));
        assertEquals(o.getString("ofc_good_rate"), text(card, R.id.item_ofc_good2));
        assertEquals(o.getString("ofc_desc"), text(a.findViewById(android.R.id.content), R.id.act_ofc_information_tv_introduce));
        // The honours are expected joined by a newline, in the order shown.
        assertEquals("2018年度优秀OFC\n金牌理财顾问", text(a.findViewById(android.R.id.content), R.id.act_ofc_information_tv_honor));
        // One child view per entry in ofc_skill_array.
        assertEquals(o.getJSONArray("ofc_skill_array").length(), ((android.view.ViewGroup) a.findViewById(R.id.act_ofcinformation_good_view)).getChildCount());

        card.findViewById(R.id.item_ofc_btn1).performClick();
        Dialog call = ShadowDialog.getLatestDialog();
        // The call dialog shows the number, and confirming it starts ACTION_DIAL with a tel: uri
        // instead of dialing directly.
        assertEquals("" + o.getInt("ofc_phone"), text(call.getWindow().getDecorView(), R.id.dialog_two_message));
        call.findViewById(R.id.dialog_two_positiveButton).performClick();
        Intent dial = HomeJobsTest.nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + o.getInt("ofc_phone"), dial.getDataString());
    }

    @Test
    public void ofcProjectsTabListsItsProjectsAndOpensThem() throws Exception {
        JSONObject o = server.store.ofcs.get(2);
        OFCInformationActivity a = ofcDetails(o.getInt("ofc_id"));
        assertEquals(o.getString("ofc_company_name"), text(a.findViewById(R.id.ofc_information_item), R.id.item_ofc_company));
        // This OFC has no honours, so the honours view is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.act_ofc_information_tv_honor).getVisibility());
        ListView list = a.findViewById(R.id.fra_product_ofc_lv);
        waitFor("projects", () -> list.getAdapter() != null);
        List<JSONObject> own = new ArrayList<>();
        // The expected projects are every ofcs.size()-th store project starting at index 2. With 3
        // OFCs, for example, that is indexes 2, 5, 8 and so on, which the test expects to belong
        // to this OFC.
        for (int i = 2; i < server.store.projects.size(); i += server.store.ofcs.size()) {
            own.add(server.store.projects.get(i));
        }
        assertEquals(own.size(), list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(own.get(0).getInt("id"), started(InvestInformationActivity.class).getIntExtra("id", 0));
        int last = own.size() - 1;
        // The last of them has status 9. Tapping it must show the no-longer-published toast
        // instead of opening the project.
        assertEquals(9, own.get(last).getInt("project_status"));
        list.performItemClick(list.getAdapter().getView(last, null, list), last, last);
        assertEquals("该项目已完成，因保护企业商业秘密和个人隐私不再公示。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ofcRecordsTabListsPaidInvestmentsInItsProjects() throws Exception {
        Store.User investor = signIn("13900001403");
        JSONObject project = server.store.projects.get(1);
        synchronized (server.store) {
            // One paid record (status 1, 5000) and one unpaid record (status 0, 800) are added to
            // project 1. The records tab should list only the paid one.
            server.store.investments.add(new JSONObject().put("invest_id", server.store.nextId()).put("user_id", investor.id)
                    .put("project_id", project.getInt("id")).put("kind", "project").put("amount", "5000").put("status", 1)
                    .put("invest_time", "2019-03-01 10:00:00"));
            server.store.investments.add(new JSONObject().put("invest_id", server.store.nextId()).put("user_id", investor.id)
                    .put("project_id", project.getInt("id")).put("kind", "project").put("amount", "800").put("status", 0)
                    .put("invest_time", "2019-03-02 10:00:00"));
        }
        OFCInformationActivity a = ofcDetails(server.store.ofcs.get(1).getInt("ofc_id"));
        a.findViewById(R.id.ofc_information_blue_tv2).performClick();
        settle();
        ListView list = a.findViewById(R.id.fra_record_ofc_lv);
        waitFor("records", () -> list.getAdapter() != null);
        // Position 1 is read as the first record. The phone is shown masked and the amount with
        // grouping and two decimals.
        View first = list.getAdapter().getView(1, null, list);
        assertEquals("139****1403", text(first, R.id.item_record_ofc_lv_content_tv1));
        assertEquals("5,000.00元", text(first, R.id.item_record_ofc_lv_content_tv3));
        assertEquals("2019-03-01 10:00:00", text(first, R.id.item_record_ofc_lv_content_tv4));
    }

    @Test
    public void postingACommentShowsTheReplyThenTheUpdatedListAndCounts() throws Exception {
        verified("13900001405");
        JSONObject o = server.store.ofcs.get(0);
        // Comments are kept per OFC id. An OFC with no entry yet counts as 0.
        int before = server.ofc.comments.containsKey(o.getInt("ofc_id")) ? server.ofc.comments.get(o.getInt("ofc_id")).size() : 0;
        OFCInformationActivity a = ofcDetails(o.getInt("ofc_id"));
        a.findViewById(R.id.ofc_information_blue_tv3).performClick();
        settle();
        TextView total = a.findViewById(R.id.fra_comment_ofc_total_count);
        waitFor("comment counts", () -> total.getText().length() > 0);
        assertEquals("（" + before + "）", total.getText().toString());
        // Picking the middle rating means the new row must read "中评" and the middle count label
        // must be updated.
        a.findViewById(R.id.fra_comment_ofc_rb_middle).performClick();
        type(a, R.id.fra_comment_ofc_message, "服务周到，讲解清楚，很专业");
        a.findViewById(R.id.fra_comment_ofc_tvbtn).performClick();
        waitFor("reply dialog", () -> "点评成功，感谢您的反馈".equals(dialogMessage()));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_one_positiveButton).performClick();
        // The count changing to one more than before shows that the list was reloaded after the
        // reply dialog was closed.
        waitFor("list reloaded", () -> total.getText().toString().equals("（" + (before + 1) + "）"));
        ListView list = a.findViewById(R.id.fra_comment_ofc_lv);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("中评", text(row, R.id.item_comment_ofc_level_tv));
        assertEquals("服务周到，讲解清楚，很专业", text(row, R.id.item_comment_ofc_desc_tv));
        assertEquals("139****1405", text(row, R.id.item_comment_ofc_name_tv));
        assertTrue(text(a.findViewById(android.R.id.content), R.id.fra_comment_ofc_tv_middlecount).startsWith("中评（"));
        // The good-rate text is expected to stay equal to the store's ofc_good_rate after a middle
        // rating.
        assertEquals(o.getString("ofc_good_rate"), text(a.findViewById(android.R.id.content), R.id.fra_comment_ofc_goodpercent));
    }

    @Test
    public void pickerShowsTheGalleryAndReturnsThePickedPaths() throws Exception {
        MultiUploadActivity picker = open(MultiUploadActivity.class, new Intent(RuntimeEnvironment.getApplication(), MultiUploadActivity.class));
        GridView grid = picker.findViewById(R.id.myGrid);
        assertEquals(GALLERY_SIZE, grid.getAdapter().getCount());
        TextView ok = picker.findViewById(R.id.ok_button);
        // With nothing picked, the done button is not clickable.
        assertFalse(ok.isClickable());
        tick(picker, 2);
        tick(picker, 0);
        // The label shows picked/limit. Picking cell 2 and then cell 0 gives 2 of 15.
        assertEquals("完成(2/15)", ok.getText().toString());
        ok.performClick();
        assertEquals(200, shadowOf(picker).getResultCode());
        ArrayList<String> paths = shadowOf(picker).getResultIntent().getStringArrayListExtra("path");
        // Paths come back in the order they were ticked, not in grid order.
        assertEquals(java.util.Arrays.asList(Gallery.paths.get(2), Gallery.paths.get(0)), paths);

        File shot = new File(new File(Gallery.paths.get(0)).getParentFile(), "IMG_new.png");
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", shot);
        // A new image is added so that the reopened picker has 18 cells, which tests that earlier
        // picks still match by path.
        Gallery.paths.add(shot.getAbsolutePath());
        try {
            MultiUploadActivity again = open(MultiUploadActivity.class, new Intent(RuntimeEnvironment.getApplication(), MultiUploadActivity.class)
                    .putExtra("path", paths).putExtra("isFirst", false));
            GridView grid2 = again.findViewById(R.id.myGrid);
            assertEquals(GALLERY_SIZE + 1, grid2.getAdapter().getCount());
            assertTrue(((android.widget.ToggleButton) grid2.getAdapter().getView(2, null, grid2).findViewById(R.id.item_multifile_toggle)).isChecked());
            assertEquals("完成(2/15)", ((TextView) again.findViewById(R.id.ok_button)).getText().toString());
        } finally {
            // The extra path is removed so that later tests again see GALLERY_SIZE images.
            Gallery.paths.remove(shot.getAbsolutePath());
        }
    }

    @Test
    public void joinOfcWithPickedImagesThenItsApplicationIsAuditing() throws Exception {
        Store.User user = verified("13900001401");
        ofcTab().getView().findViewById(R.id.tv_ofc_join).performClick();
        JoinOFCActivity a = open(JoinOFCActivity.class, started(JoinOFCActivity.class));
        waitFor("form", () -> a.findViewById(R.id.fra_join_ofc_real_name) != null);
        TextView name = a.findViewById(R.id.fra_join_ofc_real_name);
        assertEquals(user.realName, name.getText().toString());
        assertEquals(user.phone, text(a.findViewById(android.R.id.content), R.id.fra_join_ofc_phone));
        // The real name comes from the account and must not be editable.
        assertFalse(name.isClickable());
        pick(a, a.findViewById(R.id.fra_join_ofc_add_file), 2);
        assertEquals("已选取2个文件", text(a.findViewById(android.R.id.content), R.id.fra_join_ofc_add_file));
        submitWhenPacked(a.findViewById(R.id.fra_join_ofc_tvbtn));
        waitFor("status page", () -> a.findViewById(R.id.fra_join_ofc_status_tv) != null);
        assertEquals("您的OFC申请正在审核中，请耐心等待", text(a.findViewById(android.R.id.content), R.id.fra_join_ofc_status_tv));
        // The join record on the server, keyed by user id, holds the number of uploaded files.
        assertEquals(2, server.ofc.joins.get(user.id).getInt("files"));
    }

    @Test
    public void loanApplicationWithImagesThenItIsAuditing() throws Exception {
        Store.User user = verified("13900001402");
        LoanActivity a = loanScreen();
        waitFor("form", () -> a.findViewById(R.id.fra_loan_loan_real_name) != null);
        assertEquals(user.realName, text(a.findViewById(android.R.id.content), R.id.fra_loan_loan_real_name));
        assertFalse(a.findViewById(R.id.fra_loan_loan_real_name).isClickable());
        // The amount is typed with a grouping comma. The server must store "80000", and the status
        // page must show "80,000.00元".
        type(a, R.id.fra_loan_loan_account, "80,000");
        type(a, R.id.fra_loan_loan_usage, "进货周转");
        type(a, R.id.fra_loan_loan_term, "6个月");
        type(a, R.id.fra_loan_loan_desc, "经营收入按月还款");
        pick(a, a.findViewById(R.id.fra_loan_loan_file), 3);
        submitWhenPacked(a.findViewById(R.id.fra_loan_loan_tvbtn));
        waitFor("status page", () -> a.findViewById(R.id.fra_loan_status_tv) != null);
        assertEquals("您申请的80,000.00元借款正在审核中，请耐心等待", text(a.findViewById(android.R.id.content), R.id.fra_loan_status_tv));
        // The status image must come from the auditing mipmap. While auditing, the confirm button
        // stays hidden.
        assertEquals(R.mipmap.auditing, shadowOf(((ImageView) a.findViewById(R.id.fra_loan_status_iv)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, a.findViewById(R.id.fra_loan_status_tvbtn).getVisibility());
        JSONObject loan = server.ofc.loans.get(server.ofc.loans.size() - 1);
        assertEquals(user.id, loan.getInt("user_id"));
        assertEquals("80000", loan.getString("borrow_amount"));
        assertEquals("进货周转", loan.getString("borrow_use"));
        assertEquals(3, loan.getInt("files"));
    }

    @Test
    public void reviewedLoanIsShownAndConfirmedBackToTheForm() throws Exception {
        Store.User user = verified("13900001404");
        // Setting the loan's time REVIEW_MS in the past lets the test expect the server to report
        // it as approved rather than auditing.
        JSONObject loan = new JSONObject().put("loan_id", server.store.nextId()).put("user_id", user.id).put("borrow_amount", "120000")
                .put("files", 1).put("status", OfcRoutes.AUDITING).put("time", System.currentTimeMillis() - OfcRoutes.REVIEW_MS);
        synchronized (server.store) {
            server.ofc.loans.add(loan);
        }
        LoanActivity a = loanScreen();
        waitFor("status page", () -> a.findViewById(R.id.fra_loan_status_tv) != null);
        assertEquals("您申请的120,000.00元借款已审核通过，请确认", text(a.findViewById(android.R.id.content), R.id.fra_loan_status_tv));
        View confirm = a.findViewById(R.id.fra_loan_status_tvbtn);
        assertEquals(View.VISIBLE, confirm.getVisibility());
        // Confirming must set the loan to CONFIRMED and bring the empty application form back.
        confirm.performClick();
        waitFor("form again", () -> a.findViewById(R.id.fra_loan_loan_real_name) != null);
        assertEquals(user.phone, text(a.findViewById(android.R.id.content), R.id.fra_loan_loan_phone));
        assertEquals(OfcRoutes.CONFIRMED, loan.getInt("status"));
    }

    @Test
    public void leadInvestorPagesShowTheListAndApplyPages() throws Exception {
        AboutUsActivity about = open(AboutUsActivity.class, new Intent(RuntimeEnvironment.getApplication(), AboutUsActivity.class));
        about.findViewById(R.id.order).performClick();
        LeadIntroduceActivity a = open(LeadIntroduceActivity.class, started(LeadIntroduceActivity.class));
        settle();
        // The leader list page is expected to name project 0 in its first entry.
        assertTrue(page(a, LeaderListFragment.class).contains("领投人1：领投" + server.store.projects.get(0).getString("project_name")));
        assertTrue(page(a, LeaderApplyFragment.class).contains("立即申请"));

        Activity host = open(Activity.class, new Intent());
        // LeaderFragment is placed in a bare Activity, because the test needs no particular host
        // screen.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, new LeaderFragment()).commit();
        settle();
        assertTrue(page(host, LeaderFragment.class).contains("什么是领投人"));
    }

    /** The HTML that the fragment's web view shows, once it arrived. */
    static String page(Activity a, Class<? extends Fragment> c) throws Exception {
        WebView web = webOf(a, c);
        // The wait ends once the web view has been given HTML through loadDataWithBaseURL. That
        // HTML is returned.
        waitFor(c.getSimpleName() + " page", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    static WebView webOf(Activity a, Class<? extends Fragment> c) {
        // Returns the web view of the first fragment of the given class. The three leader
        // fragments use the same web view id.
        for (Fragment f : a.getFragmentManager().getFragments()) {
            if (c.isInstance(f)) {
                return f.getView().findViewById(R.id.fra_leader_webview);
            }
        }
        throw new AssertionError(c.getSimpleName() + " not shown");
    }

    /** Taps the link of the apply page, as the lead-investor tab joins it to the application. */
    static void tapApplyLink(LeadIntroduceActivity a) throws Exception {
        WebView web = webOf(a, LeaderApplyFragment.class);
        // Waits for the apply page to load before using the web view client that is set on it.
        page(a, LeaderApplyFragment.class);
        // The link is handed to the client as the page would hand it: the server's base url plus
        // leaders/apply. This is expected to start the apply screen.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.baseUrl() + "leaders/apply");
    }

    @Test
    public void leadApplicationWithImagesEndsOnTheSuccessScreen() throws Exception {
        Store.User user = verified("13900001406");
        LeadIntroduceActivity intro = open(LeadIntroduceActivity.class, new Intent(RuntimeEnvironment.getApplication(), LeadIntroduceActivity.class));
        settle();
        tapApplyLink(intro);
        // Peeking leaves the start in the queue so that started can take it next.
        waitFor("apply screen", () -> shadowOf((Application) RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent form = started(LeadApplyActivity.class);
        // The apply screen receives the user's real name as an extra.
        assertEquals(user.realName, form.getStringExtra("real_name"));
        LeadApplyActivity a = open(LeadApplyActivity.class, form);
        assertEquals(user.phone, text(a.findViewById(android.R.id.content), R.id.act_lead_apply_phone));
        type(a, R.id.act_lead_apply_project, "杭州商贸流动资金借款");
        type(a, R.id.act_lead_apply_amount, "50000");
        type(a, R.id.act_lead_apply_email, "lead@example.com");
        type(a, R.id.act_lead_apply_desc, "从事商贸行业十年");
        pick(a, a.findViewById(R.id.act_lead_apply_file), 1);
        submitWhenPacked(a.findViewById(R.id.act_lead_apply_tvbtn));
        // A successful submit finishes the form and starts the success screen.
        waitFor("success screen", a::isFinishing);
        LeadApplySuccessActivity done = open(LeadApplySuccessActivity.class, started(LeadApplySuccessActivity.class));
        assertEquals("申请已提交，请等待审核", text(done.findViewById(android.R.id.content), R.id.act_success_string1));
        JSONObject application = server.ofc.leaders.get(user.id);
        assertEquals("杭州商贸流动资金借款", application.getString("project_name"));
        assertEquals("lead@example.com", application.getString("email"));
        // The server's application, keyed by user id, keeps the project name, email and file
        // count.
        assertEquals(1, application.getInt("files"));
        // Five seconds of main-looper time pass, and by then the success screen is expected to
        // have closed itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(done.isFinishing());
    }
}
