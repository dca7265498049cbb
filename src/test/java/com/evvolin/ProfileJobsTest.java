/*
 * Drives the profile screens by starting activities with Robolectric and checking launched
 * intents, dialogs, toasts and changes to the Store.User record. The screens covered are the menu,
 * personal information, avatar upload, risk questionnaire, shipping addresses, identity,
 * certificate and pickers. fresh signs a user in and clears their profile fields, so each test
 * starts from a known state even when a phone number is reused. The helpers pack extras, set up
 * activities and call settle() after each action, so background work ends before assertions.
 * started drains the queue of launched intents until one of a wanted class appears. For camera,
 * crop, gallery and PDF steps, the test writes files to the requested outputs and feeds back
 * results itself.
 */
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
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evvolin.activity.AccountListActivity;
import com.evvolin.activity.CertifyActivity;
import com.evvolin.activity.IndexActivity;
import com.evvolin.activity.MyInfomationChangeActivity;
import com.evvolin.activity.MyInformationActivity;
import com.evvolin.activity.MyMeansActivity;
import com.evvolin.activity.MycapitalWithdrawBangkaActivity;
import com.evvolin.activity.MymeansAuthPhotoActivity;
import com.evvolin.activity.MymeansRiskassessmentActivity;
import com.evvolin.activity.MymeansShippingaddressActivity;
import com.evvolin.activity.MymeansShippingaddressAddActivity;
import com.evvolin.activity.MymeansShippingaddressChangeActivity;
import com.evvolin.activity.ShowPdfActivity;
import com.evvolin.activity.UploadDialogActivity;
import com.evvolin.framgent.MymeansAuthenticationSuccessFragment;
import com.evvolin.framgent.MymeansPersonalinformationChangeFragment;
import com.evvolin.framgent.MymeansPersonalinformationFragment;
import com.evvolin.stub.ProfileRoutes;
import com.evvolin.stub.Store;
import com.evvolin.view.CityDialogActivity;
import com.evvolin.view.SelectOneActivity;
import com.evvolin.view.WheelView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The profile jobs against the stand-in. */
public class ProfileJobsTest extends AppTestBase {

    /**
     * Clears addresses, risk state, xwStatus, real name and id code, and removes the info keys
     * that later tests check. A test that sets one of these therefore does not see values left by
     * another test.
     */
    static Store.User fresh(String phone) {
        Store.User u = signIn(phone);
        u.addresses.clear();
        u.riskStatus = 0;
        u.riskType = "";
        u.xwStatus = 0;
        u.realName = "";
        u.idCode = "";
        for (String k : new String[]{"risk_answers", "risk_scores", "risk_confirmed", "id_photo_status", "pic_url", "email"}) {
            u.info.remove(k);
        }
        return u;
    }

    /**
     * Takes alternating key/value pairs, so with("index", 2) gives an int extra index=2. An odd
     * count throws ArrayIndexOutOfBoundsException. Values are dispatched by runtime type: Integer,
     * Boolean, ArrayList as a string list, and anything else cast to String, so a Long would throw
     * ClassCastException.
     */
    static Intent with(Object... extras) {
        Intent i = new Intent();
        for (int k = 0; k < extras.length; k += 2) {
            Object v = extras[k + 1];
            if (v instanceof Integer) {
                i.putExtra((String) extras[k], (Integer) v);
            } else if (v instanceof Boolean) {
                i.putExtra((String) extras[k], (Boolean) v);
            } else if (v instanceof ArrayList) {
                i.putStringArrayListExtra((String) extras[k], (ArrayList<String>) v);
            } else {
                i.putExtra((String) extras[k], (String) v);
            }
        }
        return i;
    }

    static <T extends Activity> ActivityController<T> build(Class<T> c, Intent intent) throws Exception {
        // The component is set to the given class in the app's package. setup() then runs create,
        // start and resume.
        ActivityController<T> controller = Robolectric.buildActivity(c, intent.setClassName("com.evvolin", c.getName())).setup();
        // settle() lets work started during setup finish before the caller reads views. The
        // controller is returned so that tests can pause and resume later to force a reload.
        settle();
        return controller;
    }

    static <T extends Activity> T open(Class<T> c, Intent intent) throws Exception {
        return build(c, intent).get();
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        // Throws NullPointerException if the id is absent and ClassCastException if the view is
        // not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String title(Activity a, int bar) {
        // Several title bars share title_tv, so the lookup is scoped to the given bar.
        return text(a.findViewById(bar), R.id.title_tv);
    }

    static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    static void click(Activity a, int id) throws Exception {
        a.findViewById(id).performClick();
        // settle() after the click lets any request the click started be answered before the next
        // assertion.
        settle();
    }

    /** A text of the latest dialog, "" when there is none or it has no such view. */
    static String dialogText(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView v = d == null ? null : (TextView) d.findViewById(id);
        return v == null ? "" : v.getText().toString();
    }

    static Intent nextStarted() {
        // Each call removes one entry from the application's queue of started activities and
        // returns null once the queue is empty.
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits until the app starts an activity of the class (other starts are skipped). */
    static Intent started(Class<?> c) throws Exception {
        // A one-element array carries the match out of the lambda. Every pending start is consumed
        // while looking, so intents skipped here cannot be read by a later nextStarted.
        Intent[] found = new Intent[1];
        waitFor(c.getSimpleName(), () -> {
            for (Intent i; (i = nextStarted()) != null; ) {
                if (i.getComponent() != null && c.getName().equals(i.getComponent().getClassName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The view showing exactly this text under root, or null. */
    static View find(View root, String text) {
        // A depth-first search in child order: the first exact, case-sensitive match wins, and a
        // parent is checked before its children.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = find(((ViewGroup) root).getChildAt(i), text);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    static File png(File f, int rgb, int size) throws Exception {
        // Parent directories are created first because the output paths the app asks for may not
        // exist yet.
        f.getParentFile().mkdirs();
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                img.setRGB(x, y, rgb);
            }
        }
        ImageIO.write(img, "png", f);
        // f is returned so that callers can chain it into Uri.fromFile.
        return f;
    }

    static BufferedImage served(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // Returns whatever ImageIO.read gives, which is null if the downloaded bytes are not a
            // readable image.
            return ImageIO.read(in);
        }
    }

    /** Plays the crop app: checks what it is asked to crop and writes a square result where told. */
    static void crop(UploadDialogActivity up, Uri source, int rgb) throws Exception {
        // Checks that the crop request targets the given source Uri at 150 pixels wide, then
        // writes a 150-pixel square of the colour to EXTRA_OUTPUT. The result intent is empty, so
        // the app must take the crop from that file.
        ShadowActivity.IntentForResult crop = shadowOf(up).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(source, crop.intent.getData());
        assertEquals(150, crop.intent.getIntExtra("outputX", 0));
        Uri out = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        png(new File(out.getPath()), rgb, 150);
        shadowOf(up).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
    }

    @Test
    public void profileMenuOpensItsPages() throws Exception {
        Store.User u = fresh("13900001201");
        // AccountListActivity opened with index 2 shows the profile menu, and its four rows are
        // checked by their labels.
        AccountListActivity a = open(AccountListActivity.class, with("index", 2));
        assertEquals("我的资料", title(a, R.id.act_list_account_title));
        int[] rows = {R.id.fra_means_riskassessment_rl, R.id.fra_means_personalinformation_rl, R.id.fra_means_certify_rl,
                R.id.fra_means_shippingaddress_rl};
        String[] names = {"风险测评", "个人信息", "数字证书", "收货地址"};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(names[i], text(a.findViewById(rows[i]), R.id.item_account_list_tv));
        }
        click(a, R.id.fra_means_personalinformation_rl);
        assertEquals(0, started(MyInformationActivity.class).getIntExtra("isAccount", -1));
        click(a, R.id.fra_means_certify_rl);
        started(CertifyActivity.class);
        click(a, R.id.fra_means_shippingaddress_rl);
        started(MymeansShippingaddressActivity.class);

        // With riskStatus 0 the risk row starts the questionnaire as a first attempt. After
        // riskStatus, riskType and a score are set, the same row opens MyMeansActivity index 2
        // with the type and score as extras.
        click(a, R.id.fra_means_riskassessment_rl);
        assertTrue(started(MymeansRiskassessmentActivity.class).getBooleanExtra("isFirstTime", false));
        u.riskStatus = 1;
        u.riskType = "平衡型";
        u.info.put("risk_scores", "55");
        click(a, R.id.fra_means_riskassessment_rl);
        Intent result = started(MyMeansActivity.class);
        assertEquals(2, result.getIntExtra("index", 0));
        assertEquals("平衡型", result.getStringExtra("risk_type"));
        assertEquals("55", result.getStringExtra("risk_scores"));
    }

    @Test
    public void viewMyInformationAndEditIt() throws Exception {
        Store.User u = fresh("13900001202");
        // The values are put straight into u.info, so the information page must read them from the
        // store.
        u.info.put("email", "wang@example.com").put("address", "杭州市西湖区文三路1号").put("post_code", "310012")
                .put("emergency_contact", "张三").put("emergency_phone", "13800138000");
        ActivityController<MyInformationActivity> c = build(MyInformationActivity.class, with("isAccount", 1));
        MyInformationActivity a = c.get();
        waitFor("profile", () -> text(a, R.id.fra_mymeans_personalinformation_phone).equals(u.phone));
        assertEquals("wang@example.com", text(a, R.id.fra_mymeans_personalinformation_email));
        assertEquals("张三", text(a, R.id.fra_mymeans_personalinformation_emergency_contact));
        // With isAccount 1 the page also shows the logout button.
        assertEquals(View.VISIBLE, a.findViewById(R.id.act_information_logout).getVisibility());

        click(a, R.id.fra_mymeans_personalinformation_tv_btn);
        Intent edit = started(MyInfomationChangeActivity.class);
        assertEquals("310012", edit.getStringExtra("post_code"));
        // The intent the page launched is reopened as the edit screen. Its fields therefore come
        // from those extras, such as post_code.
        MyInfomationChangeActivity e = open(MyInfomationChangeActivity.class, edit);
        assertEquals("杭州市西湖区文三路1号", text(e, R.id.fra_mymeans_personalinformation_change_address));
        assertEquals(u.phone, text(e, R.id.fra_mymeans_personalinformation_change_phone));
        type(e, R.id.fra_mymeans_personalinformation_change_email, "wang.new@example.com");
        type(e, R.id.fra_mymeans_personalinformation_change_emergency_contact, "李四");
        type(e, R.id.fra_mymeans_personalinformation_change_emergency_phone, "13700137000");
        click(e, R.id.fra_mymeans_personalinformation_change_tv_btn);
        waitFor("saved", e::isFinishing);
        assertEquals("李四", u.info.getString("emergency_contact"));
        assertEquals("13700137000", u.info.getString("emergency_phone"));

        // Pausing and resuming the controller makes the information page reload from the store.
        // The wait covers the async reload.
        c.pause().resume();
        waitFor("reloaded", () -> text(a, R.id.fra_mymeans_personalinformation_email).equals("wang.new@example.com"));
        assertEquals("13700137000", text(a, R.id.fra_mymeans_personalinformation_emergency_phone));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void changeTheAvatarFromTheCameraOrTheGallery() throws Exception {
        Store.User u = fresh("13900001204");
        // Camera and storage permissions are granted up front so the upload screen does not stop
        // to ask for them.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MyInformationActivity info = open(MyInformationActivity.class, with("isAccount", 0));
        click(info, R.id.fra_mymeans_personalinformation_pic_url);
        UploadDialogActivity up = open(UploadDialogActivity.class, started(UploadDialogActivity.class));
        click(up, R.id.upload_btn_camera);
        ShadowActivity.IntentForResult camera = shadowOf(up).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A 400-pixel photo is written to the camera's output Uri before RESULT_OK is reported
        // with null data. That is how a camera replies when it is given EXTRA_OUTPUT.
        png(new File(photo.getPath()), 0xCC2020, 400);
        shadowOf(up).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // After the camera result the app asks to crop that same Uri.
        crop(up, photo, 0xCC2020);
        waitFor("uploaded", () -> "头像上传成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(up.isFinishing());
        String first = u.info.getString("pic_url");
        BufferedImage avatar = served(first);
        assertEquals(150, avatar.getWidth());
        // The served avatar is 150 pixels wide. Its centre pixel at (75, 75), masked with 0xFFFFFF
        // to drop alpha, equals the photo's colour.
        assertEquals(0xCC2020, avatar.getRGB(75, 75) & 0xFFFFFF);

        // The toast is reset so the second wait cannot be satisfied by the first upload's toast.
        ShadowToast.reset();
        click(info, R.id.fra_mymeans_personalinformation_pic_url);
        UploadDialogActivity again = open(UploadDialogActivity.class, started(UploadDialogActivity.class));
        click(again, R.id.upload_btn_picture);
        ShadowActivity.IntentForResult gallery = shadowOf(again).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        assertEquals("image/*", gallery.intent.getType());
        // The gallery pick returns a 300-pixel file from the cache dir as the result data. The
        // crop request must then name that Uri as its source.
        Uri picked = Uri.fromFile(png(new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png"), 0x2040CC, 300));
        shadowOf(again).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        crop(again, picked, 0x2040CC);
        waitFor("uploaded again", () -> "头像上传成功".equals(ShadowToast.getTextOfLatestToast()));
        // The second upload must store a new URL, and the image served from it must carry the
        // second colour.
        assertTrue(!first.equals(u.info.getString("pic_url")));
        assertEquals(0x2040CC, served(u.info.getString("pic_url")).getRGB(10, 10) & 0xFFFFFF);
    }

    @Test
    public void takeTheRiskQuestionnaireThenConfirmTheResult() throws Exception {
        Store.User u = fresh("13900001205");
        MymeansRiskassessmentActivity q = open(MymeansRiskassessmentActivity.class, with("isFirstTime", true));
        ListView lv = q.findViewById(R.id.act_mymeans_riskassessment_lv);
        // HeaderViewListAdapter adds one header and one footer, so 22 items means 20 questions.
        // Rows are built from the wrapped adapter so that indices 0 to 19 are the questions.
        waitFor("questions", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 20 + 2);
        ListAdapter questions = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
        for (int i = 0; i < 20; i++) {
            View row = questions.getView(i, null, lv);
            assertEquals((i + 1) + "、" + ProfileRoutes.QUESTIONS[i][0], text(row, R.id.item_act_mymeans_riskassessment_question));
            ((RadioButton) row.findViewById(R.id.item_act_mymeans_riskassessment_answer_b)).performClick();
            // Answering b on question index 17 raises a dialog. Its title comes from that
            // question's third column and its message is fixed.
            if (i == 17) {
                assertEquals(ProfileRoutes.QUESTIONS[i][2], dialogText(R.id.dialog_one_title));
                assertEquals("全部为自有合法资金", dialogText(R.id.dialog_one_message));
            }
        }
        // Position 21 of the outer adapter is the footer, which holds the submit button.
        lv.getAdapter().getView(21, null, lv).findViewById(R.id.act_mymeans_riskassessment_tvbtn).performClick();
        Intent next = started(MyMeansActivity.class);
        assertEquals(2, next.getIntExtra("index", 0));
        assertTrue(q.isFinishing());
        // Answering b to all 20 questions gives riskStatus 1, the type asserted here and, on the
        // result page, a score of 40.
        assertEquals(1, u.riskStatus);
        assertEquals("稳健型", u.riskType);

        MyMeansActivity m = open(MyMeansActivity.class, next);
        assertEquals("风险测评", title(m, R.id.act_mymeans_title));
        waitFor("result", () -> "40".equals(text(m, R.id.fra_mymeans_riskassessment_risk_scores)));
        assertEquals("稳健型", text(m, R.id.fra_mymeans_riskassessment_risk_type));
        assertEquals("出借限额：100,000.00元", text(m, R.id.risk4));
        assertEquals(20, ((ListView) m.findViewById(R.id.fra_mymeans_riskassessment_risk_lv)).getAdapter().getCount());
        View confirm = m.findViewById(R.id.fra_mymeans_riskassessment_tvbtn);
        assertEquals(View.VISIBLE, confirm.getVisibility());
        confirm.performClick();
        waitFor("confirmed", m::isFinishing);
        // Pressing confirm records risk_confirmed as 1 and closes the result page.
        assertEquals(1, u.info.getInt("risk_confirmed"));
    }

    /**
     * Fills the five address fields in order, then presses submit.
     */
    static void submitAddress(Activity a, String name, String phone, String address, String remark, String postCode) throws Exception {
        type(a, R.id.act_mymeans_shippingaddress_change_name, name);
        type(a, R.id.act_mymeans_shippingaddress_change_phone, phone);
        type(a, R.id.act_mymeans_shippingaddress_change_address, address);
        type(a, R.id.act_mymeans_shippingaddress_change_remark, remark);
        type(a, R.id.act_mymeans_shippingaddress_change_contact_post_code, postCode);
        click(a, R.id.act_mymeans_shippingaddress_change_tvbtn);
    }

    @Test
    public void addShippingAddressesAndListThem() throws Exception {
        Store.User u = fresh("13900001206");
        ActivityController<MymeansShippingaddressActivity> c = build(MymeansShippingaddressActivity.class, new Intent());
        ListView lv = c.get().findViewById(R.id.act_mymeans_shippingaddress_lv);
        // An empty list still has one item, which opens the add screen when clicked; later counts
        // are addresses plus one.
        waitFor("empty list", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
        lv.getAdapter().getView(0, null, lv).performClick();
        MymeansShippingaddressAddActivity add = open(MymeansShippingaddressAddActivity.class, started(MymeansShippingaddressAddActivity.class));
        assertEquals("添加收货地址", title(add, R.id.act_mymeans_shippingaddress_change_title));
        submitAddress(add, "王小明", "13912345678", "杭州市西湖区文三路100号", "工作日送货", "310012");
        waitFor("added", add::isFinishing);
        JSONObject first = u.addresses.get(0);
        assertEquals("13912345678", first.getString("contact_phone"));
        // The first address becomes the default.
        assertEquals(1, first.getInt("default_status"));

        MymeansShippingaddressAddActivity add2 = open(MymeansShippingaddressAddActivity.class, new Intent());
        submitAddress(add2, "李小红", "13812345678", "宁波市海曙区中山西路8号", "", "");
        waitFor("added again", add2::isFinishing);
        // Adding a second address, with empty remark and post code accepted, moves the default to
        // it and clears the first.
        assertEquals(0, first.getInt("default_status"));
        assertEquals(1, u.addresses.get(1).getInt("default_status"));

        c.pause().resume();
        waitFor("listed", () -> lv.getAdapter().getCount() == 2 + 1);
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("王小明", text(row, R.id.item_act_mymeans_shippingaddress_name));
        // The address line is the address, eight spaces, then the post code. The second row has no
        // post code, so only its address shows.
        assertEquals("杭州市西湖区文三路100号        310012", text(row, R.id.item_act_mymeans_shippingaddress_address));
        assertEquals("工作日送货", text(row, R.id.item_act_mymeans_shippingaddress_remark));
        assertEquals(View.GONE, row.findViewById(R.id.item_act_mymeans_shippingaddress_isDefault).getVisibility());
        View second = lv.getAdapter().getView(1, null, lv);
        assertEquals("宁波市海曙区中山西路8号", text(second, R.id.item_act_mymeans_shippingaddress_address));
        assertEquals(View.VISIBLE, second.findViewById(R.id.item_act_mymeans_shippingaddress_isDefault).getVisibility());
    }

    static JSONObject address(Store.User u, String name, int isDefault) throws Exception {
        // Puts an address straight into the store with a fresh id from nextId. The address text is
        // derived from the name, and the remark and post code are empty.
        JSONObject a = new JSONObject().put("id", server.store.nextId()).put("contact_name", name).put("contact_phone", "13912345678")
                .put("contact_address", name + "的地址").put("contact_desc", "").put("contact_post_code", "").put("default_status", isDefault);
        u.addresses.add(a);
        return a;
    }

    @Test
    public void editSetDefaultAndDeleteShippingAddressesFromTheSwipeMenu() throws Exception {
        Store.User u = fresh("13900001207");
        JSONObject home = address(u, "王小明", 1), office = address(u, "王经理", 0);
        ListView lv = open(MymeansShippingaddressActivity.class, new Intent()).findViewById(R.id.act_mymeans_shippingaddress_lv);
        waitFor("listed", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2 + 1);
        View defaultRow = lv.getAdapter().getView(0, null, lv);
        // The default row's swipe menu offers edit but no delete; the buttons are found by their
        // text.
        assertNotNull(find(defaultRow, "编辑"));
        assertEquals(null, find(defaultRow, "删除"));

        // "设为默认" on row 1 moves the default flag in the store. The rows keep their order, so row 1
        // then shows the default mark.
        find(lv.getAdapter().getView(1, null, lv), "设为默认").performClick();
        waitFor("default moved", () -> office.optInt("default_status") == 1 && home.optInt("default_status") == 0);
        waitFor("reloaded", () -> lv.getAdapter().getView(1, null, lv).findViewById(R.id.item_act_mymeans_shippingaddress_isDefault)
                .getVisibility() == View.VISIBLE);

        find(lv.getAdapter().getView(0, null, lv), "编辑").performClick();
        Intent edit = started(MymeansShippingaddressChangeActivity.class);
        // The edit intent carries the address id, and the change screen fills its fields from the
        // store.
        assertEquals(home.getInt("id"), edit.getIntExtra("id", 0));
        MymeansShippingaddressChangeActivity change = open(MymeansShippingaddressChangeActivity.class, edit);
        assertEquals("王小明的地址", text(change, R.id.act_mymeans_shippingaddress_change_address));
        type(change, R.id.act_mymeans_shippingaddress_change_address, "杭州市滨江区江南大道88号");
        type(change, R.id.act_mymeans_shippingaddress_change_contact_post_code, "310051");
        click(change, R.id.act_mymeans_shippingaddress_change_tvbtn);
        waitFor("changed", change::isFinishing);
        assertEquals("杭州市滨江区江南大道88号", home.getString("contact_address"));
        assertEquals("310051", home.getString("contact_post_code"));

        // Once it is no longer the default, row 0 offers delete. Deleting it leaves only the other
        // address, and the list drops to one plus the extra item.
        find(lv.getAdapter().getView(0, null, lv), "删除").performClick();
        waitFor("deleted", () -> u.addresses.size() == 1);
        assertEquals(office, u.addresses.get(0));
        waitFor("list shrinks", () -> lv.getAdapter().getCount() == 1 + 1);
    }

    @Test
    public void personalInformationPagesEditAndOpenTheContract() throws Exception {
        Store.User u = fresh("13900001208");
        u.info.put("email", "chen@example.com").put("address", "上海市黄浦区南京东路1号").put("post_code", "200001")
                .put("emergency_contact", "陈一").put("emergency_phone", "13600136000");
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // MyMeansActivity index 3 shows the personal information fragment. Its edit button swaps
        // in the change fragment inside the same frame, and saving swaps back.
        MyMeansActivity m = open(MyMeansActivity.class, with("index", 3));
        assertEquals("个人信息", title(m, R.id.act_mymeans_title));
        waitFor("profile", () -> text(m, R.id.fra_mymeans_personalinformation_email).equals("chen@example.com"));
        click(m, R.id.fra_mymeans_personalinformation_tv_btn);
        assertEquals("修改个人信息", title(m, R.id.act_mymeans_title));
        assertTrue(m.getFragmentManager().findFragmentById(R.id.act_mymeans_framelayout) instanceof MymeansPersonalinformationChangeFragment);
        assertEquals(u.phone, text(m, R.id.fra_mymeans_personalinformation_change_phone));
        assertEquals("上海市黄浦区南京东路1号", text(m, R.id.fra_mymeans_personalinformation_change_address));
        type(m, R.id.fra_mymeans_personalinformation_change_post_code, "200002");
        click(m, R.id.fra_mymeans_personalinformation_change_tv_btn);
        waitFor("saved", () -> m.getFragmentManager().findFragmentById(R.id.act_mymeans_framelayout) instanceof MymeansPersonalinformationFragment
                && text(m, R.id.fra_mymeans_personalinformation_post_code).equals("200002"));
        assertEquals("200002", u.info.getString("post_code"));

        File pdf = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "la.pdf");
        // The file is deleted first so that the first click starts a download and shows a toast
        // instead of opening the file.
        pdf.delete();
        click(m, R.id.fra_mymeans_personalinformation_agreement);
        assertEquals("合同下载中，请稍后点击查看", ShadowToast.getTextOfLatestToast());
        Intent[] reader = new Intent[1];
        // Once the file has bytes, the link is clicked again until a reader intent appears. The
        // intent must share the file as application/pdf, and the file must begin with %PDF.
        waitFor("contract", () -> {
            if (pdf.length() == 0) {
                return false;
            }
            click(m, R.id.fra_mymeans_personalinformation_agreement);
            reader[0] = nextStarted();
            return reader[0] != null;
        });
        assertEquals("application/pdf", reader[0].getType());
        assertSharesFile(pdf, reader[0]);
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
    }

    @Test
    public void identityPagesShowTheirStateAndLeadOn() throws Exception {
        fresh("13900001209");
        // Index 7 shows the failed-identity page, whose button leads to the photo screen.
        MyMeansActivity failed = open(MyMeansActivity.class, with("index", 7));
        assertEquals("身份认证", title(failed, R.id.act_mymeans_title));
        click(failed, R.id.fra_mymeans_auth_failure_tvbtn);
        started(MymeansAuthPhotoActivity.class);
        // The call button shows a dialog with the service number. Confirming it starts ACTION_DIAL
        // with that number as a tel: URI.
        click(failed, R.id.fra_mymeans_auth_failure_callphone);
        assertEquals("400-555-0100", dialogText(R.id.dialog_two_message));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_two_positiveButton).performClick();
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:400-555-0100", dial.getDataString());

        // Index 8 shows the waiting page; its button opens IndexActivity index 4 and finishes the
        // page.
        MyMeansActivity waiting = open(MyMeansActivity.class, with("index", 8));
        assertEquals("身份认证", title(waiting, R.id.act_mymeans_title));
        click(waiting, R.id.fra_mymeans_auth_waiting_tvbtn);
        assertEquals(4, started(IndexActivity.class).getIntExtra("index", 0));
        assertTrue(waiting.isFinishing());

        // Index 6 shows the success fragment. For a fresh user, with no real name and xwStatus 0,
        // the agreement link is shown but disabled.
        MyMeansActivity success = open(MyMeansActivity.class, with("index", 6));
        assertTrue(success.getFragmentManager().findFragmentById(R.id.act_mymeans_framelayout) instanceof MymeansAuthenticationSuccessFragment);
        waitFor("profile", () -> text(success, R.id.fra_contract_agreement).equals("《身份认证协议》"));
        assertFalse(success.findViewById(R.id.fra_contract_agreement).isEnabled());
    }

    @Test
    public void identityVerifiedPageShowsNameAndIdAndOpensTheContract() throws Exception {
        // With a real name, id code and xwStatus 1, the same page shows them and its agreement
        // link works, downloading invest.pdf on the first click.
        Store.User u = fresh("13900002005");
        u.realName = "张三";
        u.idCode = "11010119900101123X";
        u.xwStatus = 1;
        MyMeansActivity m = open(MyMeansActivity.class, with("index", 6));
        waitFor("verified identity", () -> text(m, R.id.fra_mymeans_authentication_success_real_name).equals("张三"));
        assertEquals("11010119900101123X", text(m, R.id.fra_mymeans_authentication_success_id_code));
        File pdf = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "invest.pdf");
        pdf.delete();
        click(m, R.id.fra_contract_agreement);
        assertEquals("合同下载中，请稍后点击查看", ShadowToast.getTextOfLatestToast());
        waitFor("contract", () -> pdf.length() > 0);
        click(m, R.id.fra_contract_agreement);
        Intent reader = nextStarted();
        assertEquals("application/pdf", reader.getType());
        assertSharesFile(pdf, reader);
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
    }

    /**
     * Clicks a photo row and checks the camera request code, then writes a black 320 by 200 JPEG
     * to the output path and replies RESULT_OK with null data.
     */
    static void photo(MymeansAuthPhotoActivity a, int row, int requestCode) throws Exception {
        click(a, row);
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(requestCode, camera.requestCode);
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File f = new File(out.getPath());
        f.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB), "jpg", f);
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
    }

    @Test
    public void identityWithPhotosIsSubmittedForReview() throws Exception {
        Store.User u = fresh("13900001210");
        MymeansAuthPhotoActivity a = open(MymeansAuthPhotoActivity.class, new Intent());
        assertEquals("上传身份证照片认证", title(a, R.id.act_mymeans_auth_photo_title));
        Intent[] pdf = new Intent[1];
        // The agreement is clicked repeatedly until ShowPdfActivity starts, because the file is
        // prepared asynchronously. Its path comes in the pdf extra, and its bytes must contain the
        // user's phone.
        waitFor("agreement", () -> {
            click(a, R.id.fra_contract_agreement);
            pdf[0] = nextStarted();
            return pdf[0] != null;
        });
        assertEquals(ShowPdfActivity.class.getName(), pdf[0].getComponent().getClassName());
        byte[] agreement = Files.readAllBytes(new File(pdf[0].getStringExtra("pdf")).toPath());
        assertTrue(new String(agreement, "ISO-8859-1").contains("User: " + u.phone));

        type(a, R.id.act_mymeans_auth_photo_real_name, "王小明");
        type(a, R.id.act_mymeans_auth_photo_id_code, "11010519491231002X");
        // The front and back photos use request codes 1 and 2. After each one, its label changes
        // to the retake text.
        photo(a, R.id.act_mymeans_auth_photo_id_code_front_img_ll, 1);
        photo(a, R.id.act_mymeans_auth_photo_id_code_back_img_ll, 2);
        assertEquals("重新拍照", text(a, R.id.act_mymeans_auth_photo_id_code_front_img));
        assertEquals("重新拍照", text(a, R.id.act_mymeans_auth_photo_id_code_back_img));
        click(a, R.id.act_mymeans_auth_photo_tvbtn);
        waitFor("submitted", a::isFinishing);
        assertEquals("王小明", u.realName);
        assertEquals("11010519491231002X", u.idCode);
        // Submitting stores the name and id code and sets id_photo_status to waiting.
        assertEquals("waiting", u.info.getString("id_photo_status"));
    }

    @Test
    public void digitalCertificatePage() throws Exception {
        fresh("13900001211");
        CertifyActivity c = open(CertifyActivity.class, new Intent());
        assertEquals("数字证书", text(c, R.id.title_tv));
        click(c, R.id.title_home_iB);
        // The home button opens IndexActivity index 4 with FLAG_ACTIVITY_CLEAR_TOP. The back
        // button finishes the page.
        Intent home = started(IndexActivity.class);
        assertEquals(4, home.getIntExtra("index", 0));
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        click(c, R.id.title_back_iB);
        assertTrue(c.isFinishing());
    }

    @Test
    public void selectOneAndCityPickersReturnTheChoice() throws Exception {
        fresh("13900001212");
        ArrayList<String> banks = new ArrayList<>(Arrays.asList("中国银行", "农业银行", "建设银行"));
        // The bank list travels as a string list extra. Wheel selection 2 picks the third bank,
        // and the result code equals the requestCode extra, 7.
        SelectOneActivity one = open(SelectOneActivity.class, with("selectlist", banks, "requestCode", 7, "title", "请选择银行"));
        assertEquals("请选择银行", text(one, R.id.title));
        ((WheelView) one.findViewById(R.id.select)).setSeletion(2);
        click(one, R.id.btn_confirm);
        assertEquals(7, shadowOf(one).getResultCode());
        assertEquals("建设银行", shadowOf(one).getResultIntent().getStringExtra("content"));
        assertTrue(one.isFinishing());

        MycapitalWithdrawBangkaActivity branch = open(MycapitalWithdrawBangkaActivity.class, with("index", 1, "real_name", "王小明",
                "bank_name", "招商银行", "bank_card_code", "6225********4444", "bank_id", 1));
        TextView place = branch.findViewById(R.id.fra_capital_withdraw_full_bankcard_bank_city);
        // The region row gets its click listener only after the region data loads, so the wait is
        // for that listener.
        waitFor("regions", place::hasOnClickListeners);
        place.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(branch).getNextStartedActivityForResult();
        // The picker intent carries a province list plus a city<N> list for each province. Index 4
        // and city4 index 1 are the pair selected below.
        List<String> provinces = pick.intent.getStringArrayListExtra("province");
        assertEquals("浙江省", provinces.get(4));
        assertEquals("宁波市", pick.intent.getStringArrayListExtra("city4").get(1));
        CityDialogActivity city = open(CityDialogActivity.class, pick.intent);
        ((WheelView) city.findViewById(R.id.wheel_view1)).setSeletion(4);
        ((WheelView) city.findViewById(R.id.wheel_view2)).setSeletion(1);
        click(city, R.id.btn_confirm);
        // The city dialog returns result code 202 with countryBack and cityBack. Feeding these
        // back shows the province and city joined by one space.
        assertEquals(202, shadowOf(city).getResultCode());
        Intent region = shadowOf(city).getResultIntent();
        assertEquals("浙江省", region.getStringExtra("countryBack"));
        assertEquals("宁波市", region.getStringExtra("cityBack"));
        shadowOf(branch).receiveResult(pick.intent, 202, region);
        assertEquals("浙江省 宁波市", place.getText().toString());
    }
}
