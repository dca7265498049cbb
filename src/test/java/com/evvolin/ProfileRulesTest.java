/*
 * Robolectric tests for the refusal and error paths of the profile screens: the profile edit form,
 * the real-name link, the shipping address forms, the risk questionnaire and result, identity
 * photos and the avatar picker. Each test gets its own stub user from fresh with a distinct phone
 * number. It opens screens through helpers shared from ProfileJobsTest and reads the one-button
 * dialog, toasts and started intents. It then checks that the Store user was left unchanged.
 * Replies arrive asynchronously, so results are awaited with the inherited waitFor rather than
 * asserted at once.
 */
package com.evvolin;

import static com.evvolin.ProfileJobsTest.click;
import static com.evvolin.ProfileJobsTest.dialogText;
import static com.evvolin.ProfileJobsTest.fresh;
import static com.evvolin.ProfileJobsTest.open;
import static com.evvolin.ProfileJobsTest.started;
import static com.evvolin.ProfileJobsTest.submitAddress;
import static com.evvolin.ProfileJobsTest.text;
import static com.evvolin.ProfileJobsTest.type;
import static com.evvolin.ProfileJobsTest.with;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evvolin.activity.LoginActivity;
import com.evvolin.activity.MyInfomationChangeActivity;
import com.evvolin.activity.MyInformationActivity;
import com.evvolin.activity.MyMeansActivity;
import com.evvolin.activity.MymeansAuthPhotoActivity;
import com.evvolin.activity.MymeansRiskassessmentActivity;
import com.evvolin.activity.MymeansShippingaddressAddActivity;
import com.evvolin.activity.MymeansShippingaddressChangeActivity;
import com.evvolin.activity.UploadDialogActivity;
import com.evvolin.activity.XwWebActivity;
import com.evvolin.stub.Store;
import com.evvolin.util.AppUtils;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/** The rules and error paths of the profile jobs. */
public class ProfileRulesTest extends AppTestBase {

    @Test
    public void profileEditChecksEachFieldThenShowsTheServersRefusal() throws Exception {
        Store.User u = fresh("13900001220");
        // The extras say the user has no real name and isXw is false, and the phone comes from the
        // fresh stub user.
        MyInfomationChangeActivity e = open(MyInfomationChangeActivity.class, with("real_name", "未实名 ", "phone", u.phone,
                "isXw", false));
        // Columns are email, address, post code, emergency contact, emergency phone and the
        // expected dialog text, and each row breaks exactly one field of an otherwise valid form:
        // for example "31001" has five digits, the contact has eleven characters against a limit
        // of ten, and "1380013800" has ten digits.
        String[][] cases = {
                {"", "杭州市文三路1号", "310012", "张三", "13800138000", "请输入邮箱"},
                {"a@example.com", "", "310012", "张三", "13800138000", "请输入联系地址"},
                {"a@example.com", "杭州市文三路1号", "31001", "张三", "13800138000", "邮政编码输入有误，请重新输入"},
                {"a@example.com", "杭州市文三路1号", "310012", "张三张三张三张三张三张", "13800138000", "紧急联系人不能多于10字"},
                {"a@example.com", "杭州市文三路1号", "310012", "张三", "1380013800", "紧急联系人手机输入有误，请重新输入"}};
        // Field ids are in the same order as the first five case columns, so the inner loop types
        // c[i] into fields[i].
        int[] fields = {R.id.fra_mymeans_personalinformation_change_email, R.id.fra_mymeans_personalinformation_change_address,
                R.id.fra_mymeans_personalinformation_change_post_code, R.id.fra_mymeans_personalinformation_change_emergency_contact,
                R.id.fra_mymeans_personalinformation_change_emergency_phone};
        for (String[] c : cases) {
            for (int i = 0; i < fields.length; i++) {
                type(e, fields[i], c[i]);
            }
            click(e, R.id.fra_mymeans_personalinformation_change_tv_btn);
            assertEquals(c[5], dialogText(R.id.dialog_one_message));
        }
        // The last case row left a ten-digit emergency phone, so it is restored first; only the
        // email without "@" is then wrong and the refusal arrives after the click, hence the wait.
        type(e, R.id.fra_mymeans_personalinformation_change_emergency_phone, "13800138000");
        type(e, R.id.fra_mymeans_personalinformation_change_email, "a.example.com");
        click(e, R.id.fra_mymeans_personalinformation_change_tv_btn);
        waitFor("refusal", () -> "邮箱格式有误，请重新输入".equals(dialogText(R.id.dialog_one_message)));
        assertFalse(e.isFinishing());
        // Neither the refused local checks nor the later refusal wrote an email to the stub user.
        assertFalse(u.info.has("email"));
    }

    @Test
    public void realNameLinkFollowsTheCustodyStateAndEditWorksBeforeTheProfileArrives() throws Exception {
        Store.User u = fresh("13900001221");
        MyInformationActivity a = open(MyInformationActivity.class, with("isAccount", 0));
        TextView name = a.findViewById(R.id.fra_mymeans_personalinformation_real_name);
        // The unverified name is shown with a trailing space, in orange and clickable.
        waitFor("profile", () -> name.getText().toString().equals("未实名 "));
        assertEquals(AppUtils.COLOR_ORANGE, name.getCurrentTextColor());
        name.performClick();
        // The default of -1 means the real-name page must have been given input 0 explicitly, and
        // following the link also closes the profile page.
        assertEquals(0, started(XwWebActivity.class).getIntExtra("input", -1));
        assertTrue(a.isFinishing());

        // Marking custody as done makes a new page show the stored name in the shadow colour with
        // no click handler.
        u.xwStatus = 1;
        u.realName = "王小明";
        MyInformationActivity b = open(MyInformationActivity.class, with("isAccount", 0));
        TextView verified = b.findViewById(R.id.fra_mymeans_personalinformation_real_name);
        waitFor("verified", () -> verified.getText().toString().equals("王小明 "));
        assertEquals(AppUtils.COLOR_SHADOW, verified.getCurrentTextColor());
        assertFalse(verified.hasOnClickListeners());

        // With an expired token opening the page starts LoginActivity; consuming that intent lets
        // the next check find the edit page, which still opens with isXw false before any profile
        // has arrived.
        AppUtils.token = "expired";
        MyInformationActivity c = open(MyInformationActivity.class, with("isAccount", 0));
        started(LoginActivity.class);
        click(c, R.id.fra_mymeans_personalinformation_tv_btn);
        assertFalse(started(MyInfomationChangeActivity.class).getBooleanExtra("isXw", true));
    }

    @Test
    public void addressFormRulesAndAnEditOfADeletedAddress() throws Exception {
        Store.User u = fresh("13900001222");
        MymeansShippingaddressAddActivity add = open(MymeansShippingaddressAddActivity.class, new Intent());
        // Columns are the five values passed to submitAddress and the expected text; "12912345678"
        // fails the phone check where "13912345678" passes, and "3100" in the last argument is a
        // too-short post code.
        String[][] cases = {
                {"", "13912345678", "杭州市文三路1号", "", "", "请输入收货人"},
                {"王小明", "", "杭州市文三路1号", "", "", "请输入联系电话"},
                {"王小明", "13912345678", "", "", "", "请输入收货地址"},
                {"王小明王小明王小明王小", "13912345678", "杭州市文三路1号", "", "", "收货人不能多于10字"},
                {"王小明", "12912345678", "杭州市文三路1号", "", "", "联系电话输入有误，请重新输入"},
                {"王小明", "13912345678", "杭州市文三路1号", "", "3100", "邮政编码输入有误，请重新输入"}};
        for (String[] c : cases) {
            submitAddress(add, c[0], c[1], c[2], c[3], c[4]);
            assertEquals(c[5], dialogText(R.id.dialog_one_message));
        }
        // None of the refused submits stored an address.
        assertTrue(u.addresses.isEmpty());

        // Id 999999 cannot match an address of this user, whose list is empty, so the server
        // answers that the address does not exist and the page stays open.
        MymeansShippingaddressChangeActivity change = open(MymeansShippingaddressChangeActivity.class, with("id", 999999,
                "contact_name", "王小明", "contact_phone", "13912345678", "contact_address", "杭州市文三路1号", "contact_desc", "",
                "contact_post_code", ""));
        click(change, R.id.act_mymeans_shippingaddress_change_tvbtn);
        waitFor("refusal", () -> "收货地址不存在".equals(dialogText(R.id.dialog_one_message)));
        assertFalse(change.isFinishing());
        whileServerIsDown(() -> {
            for (Activity form : new Activity[]{change, add}) {
                // The dialog shown before submitting is kept so the wait needs a new one;
                // otherwise the first form's identical network message would satisfy the second
                // form's wait at once.
                Dialog shown = ShadowDialog.getLatestDialog();
                submitAddress(form, "王小明", "13912345678", "杭州市文三路1号", "", "");
                waitFor("network message", () -> ShadowDialog.getLatestDialog() != shown
                        && "网络异常，请稍后重试".equals(dialogText(R.id.dialog_one_message)));
            }
        });
    }

    /**
     * Waits for the twenty questions, clicks optionId on the first upTo of them and then taps
     * submit; with upTo below 20 some questions stay unanswered.
     */
    static void answerAll(MymeansRiskassessmentActivity q, int upTo, int optionId) throws Exception {
        ListView lv = q.findViewById(R.id.act_mymeans_riskassessment_lv);
        // The list adapter wraps the questions with two extra rows, so 22 rows mean all 20
        // questions have loaded.
        waitFor("questions", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 20 + 2);
        // The wrapped adapter indexes questions from 0, without the extra rows.
        ListAdapter questions = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
        for (int i = 0; i < upTo; i++) {
            ((RadioButton) questions.getView(i, null, lv).findViewById(optionId)).performClick();
        }
        // Row 21 is the last of the 22 rows and holds the submit button.
        lv.getAdapter().getView(21, null, lv).findViewById(R.id.act_mymeans_riskassessment_tvbtn).performClick();
    }

    @Test
    public void questionnaireNeedsEveryAnswerAndARetakeOnlyCloses() throws Exception {
        Store.User u = fresh("13900001223");
        MymeansRiskassessmentActivity q = open(MymeansRiskassessmentActivity.class, with("isFirstTime", false));
        // Nineteen answers raise the unfinished toast and leave the risk status at 0.
        answerAll(q, 19, R.id.item_act_mymeans_riskassessment_answer_a);
        assertEquals("请把题做完！", ShadowToast.getTextOfLatestToast());
        assertEquals(0, u.riskStatus);

        // Clearing dialogs means the assertNull below sees only dialogs from the second attempt.
        ShadowDialog.reset();
        MymeansRiskassessmentActivity again = open(MymeansRiskassessmentActivity.class, with("isFirstTime", false));
        // Twenty answers of option a give the score "20" and the conservative type; since
        // isFirstTime is false the page just closes and starts nothing.
        answerAll(again, 20, R.id.item_act_mymeans_riskassessment_answer_a);
        assertNull(ShadowDialog.getLatestDialog());
        waitFor("scored", again::isFinishing);
        assertEquals("保守型", u.riskType);
        assertEquals("20", u.info.getString("risk_scores"));
        assertNull(ProfileJobsTest.nextStarted());
    }

    @Test
    public void riskResultNeedsAnAssessmentAndAStaleResultIsNotConfirmed() throws Exception {
        Store.User u = fresh("13900001224");
        open(MyMeansActivity.class, with("index", 2));
        // A user with no assessment gets the "not yet assessed" dialog on the risk tab.
        waitFor("refusal", () -> "您尚未进行风险测评".equals(dialogText(R.id.dialog_one_message)));

        // Seeds a finished but unconfirmed result with score 40.
        u.riskStatus = 1;
        u.riskType = "稳健型";
        u.info.put("risk_scores", "40").put("risk_confirmed", 0);
        MyMeansActivity m = open(MyMeansActivity.class, with("index", 2));
        waitFor("result", () -> "40".equals(text(m, R.id.fra_mymeans_riskassessment_risk_scores)));
        click(m, R.id.fra_mymeans_riskassessment_risk_again);
        assertFalse(started(MymeansRiskassessmentActivity.class).getBooleanExtra("isFirstTime", true));
        // The stored result changes to 61 after the page showed 40; confirming closes the page but
        // risk_confirmed stays 0.
        u.info.put("risk_scores", "61");
        u.riskType = "成长型";
        click(m, R.id.fra_mymeans_riskassessment_tvbtn);
        waitFor("closed", m::isFinishing);
        assertEquals(0, u.info.getInt("risk_confirmed"));
    }

    @Test
    public void identityPhotosAreCheckedBeforeTheyGoToReview() throws Exception {
        Store.User u = fresh("13900001225");
        MymeansAuthPhotoActivity a = open(MymeansAuthPhotoActivity.class, new Intent());
        ((CheckBox) a.findViewById(R.id.fra_contract_agreement_check)).setChecked(false);
        // With the agreement unchecked the submit button is disabled.
        assertFalse(a.findViewById(R.id.act_mymeans_auth_photo_tvbtn).isEnabled());
        ((CheckBox) a.findViewById(R.id.fra_contract_agreement_check)).setChecked(true);
        // The two id numbers differ only in the last character, and only the one ending in X
        // passes, moving the check on to the photos.
        String[][] cases = {{"", "11010519491231002X", "请输入真实姓名"}, {"王小明", "110105194912310021", "身份证号码有误，请重新输入"},
                {"王小明", "11010519491231002X", "请上传身份证正反面照片"}};
        for (String[] c : cases) {
            // Clearing dialogs each round keeps the previous row's message from satisfying this
            // row's wait.
            ShadowDialog.reset();
            type(a, R.id.act_mymeans_auth_photo_real_name, c[0]);
            type(a, R.id.act_mymeans_auth_photo_id_code, c[1]);
            click(a, R.id.act_mymeans_auth_photo_tvbtn);
            waitFor(c[2], () -> c[2].equals(dialogText(R.id.dialog_one_message)));
        }
        // No refused attempt set a real name.
        assertEquals("", u.realName);

        // With both photos supplied and the photo status seeded as waiting, submitting shows the
        // under-review message and the page stays open.
        u.info.put("id_photo_status", "waiting");
        ShadowDialog.reset();
        ProfileJobsTest.photo(a, R.id.act_mymeans_auth_photo_id_code_front_img_ll, 1);
        ProfileJobsTest.photo(a, R.id.act_mymeans_auth_photo_id_code_back_img_ll, 2);
        click(a, R.id.act_mymeans_auth_photo_tvbtn);
        waitFor("under review", () -> "身份认证审核中，请耐心等待".equals(dialogText(R.id.dialog_one_message)));
        assertFalse(a.isFinishing());
    }

    @Test
    public void avatarDialogUploadsNothingWhenThePickIsCancelled() throws Exception {
        Store.User u = fresh("13900001226");
        UploadDialogActivity up = open(UploadDialogActivity.class, new Intent());
        click(up, R.id.upload_btn_picture);
        // Choosing picture starts the gallery for a result, and the test answers it with a cancel
        // and no data.
        ShadowActivity.IntentForResult gallery = shadowOf(up).getNextStartedActivityForResult();
        shadowOf(up).receiveResult(gallery.intent, Activity.RESULT_CANCELED, null);
        // After the cancel no further activity is started, no avatar is stored, and only the
        // cancel button closes the dialog.
        assertNull(shadowOf(up).getNextStartedActivityForResult());
        assertFalse(up.isFinishing());
        click(up, R.id.upload_btn_cancel);
        assertTrue(up.isFinishing());
        assertFalse(u.info.has("pic_url"));
    }

    @Test
    public void theProfileThatComesAfterThePageWasLeftIsDropped() throws Exception {
        Store.User u = fresh("13900003003");
        // The stored avatar URL points at the test server, so the late profile reply carries an
        // image to load.
        u.info.put("pic_url", server.baseUrl() + "avatar/" + u.id + "/a.png");
        ActivityController<MyMeansActivity> c = openBeforeItsReplies(MyMeansActivity.class, with("index", 3));
        // The page is destroyed before its replies arrive; settle then lets them run, and the test
        // has no assertion, so it fails only if handling them throws.
        c.pause().stop().destroy();
        settle();
    }
}
