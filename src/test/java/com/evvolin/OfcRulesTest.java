/*
 * Tests that drive the OFC, loan, lead-investor and image-picker screens under Robolectric against
 * the in-process `server` object. Each test signs a user in, seeds or reads `server.store` and
 * `server.ofc`, and checks dialogs, toasts, started activities and server state. Form checks
 * follow one order: set fields with `type`, click submit, read `dialogMessage()`, then `dismiss()`
 * before the next click. Review outcomes are seeded with `reviewDue`, and each test locks
 * `server.store` while it adds to the server's lists or maps.
 */
package com.evvolin;

import static com.evvolin.HomeJobsTest.text;
import static com.evvolin.OfcJobsTest.dialogMessage;
import static com.evvolin.OfcJobsTest.loanScreen;
import static com.evvolin.OfcJobsTest.ofcDetails;
import static com.evvolin.OfcJobsTest.open;
import static com.evvolin.OfcJobsTest.page;
import static com.evvolin.OfcJobsTest.pick;
import static com.evvolin.OfcJobsTest.started;
import static com.evvolin.OfcJobsTest.submitWhenPacked;
import static com.evvolin.OfcJobsTest.tapApplyLink;
import static com.evvolin.OfcJobsTest.tick;
import static com.evvolin.OfcJobsTest.type;
import static com.evvolin.OfcJobsTest.verified;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvolin.activity.JoinOFCActivity;
import com.evvolin.activity.LeadApplyActivity;
import com.evvolin.activity.LeadIntroduceActivity;
import com.evvolin.activity.LoanActivity;
import com.evvolin.activity.LoginActivity;
import com.evvolin.activity.MultiUploadActivity;
import com.evvolin.activity.NeedXwActivity;
import com.evvolin.activity.OFCInformationActivity;
import com.evvolin.framgent.LoanLoanFragment;
import com.evvolin.framgent.LeaderListFragment;
import com.evvolin.stub.OfcRoutes;
import com.evvolin.stub.Store;
import com.evvolin.util.AppUtils;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules the OFC, loan and lead-investor jobs rest on: checks, refusals, the review and the picker's limit. */
public class OfcRulesTest extends AppTestBase {

    @Before
    public void setUp() throws Exception {
        // Runs the shared preparation from `OfcJobsTest` before every test, so each test starts
        // from the state those helpers expect.
        OfcJobsTest.prepare();
    }

    static Intent to(Class<?> c) {
        // Builds an explicit intent on the application context with no extras; callers add any
        // extras they need.
        return new Intent(RuntimeEnvironment.getApplication(), c);
    }

    static void dismiss() {
        // Closes the most recent dialog so that the refusal raised by the next click is not
        // confused with the one already shown.
        ShadowDialog.getLatestDialog().dismiss();
    }

    /** A decided-by-now application as the stand-in keeps it: sent REVIEW_MS ago. */
    static JSONObject reviewDue(JSONObject application) throws Exception {
        // Sets the status to AUDITING and backdates the sending time by exactly `REVIEW_MS`, so
        // the review period has fully elapsed. `JSONObject.put` returns the same object, so the
        // caller's object is changed and returned.
        return application.put("status", OfcRoutes.AUDITING).put("time", System.currentTimeMillis() - OfcRoutes.REVIEW_MS);
    }

    static int comments(int ofcId) {
        // The map has no entry for an OFC that has never been commented on, so a missing list
        // counts as 0 rather than failing.
        List<JSONObject> list = server.ofc.comments.get(ofcId);
        return list == null ? 0 : list.size();
    }

    @Test
    public void commentNeedsTenCharactersAndASession() throws Exception {
        verified("13900001451");
        // The count is taken before any click so that the final assertion shows the session-less
        // submission stored nothing.
        int ofcId = server.store.ofcs.get(1).getInt("ofc_id"), before = comments(ofcId);
        OFCInformationActivity a = ofcDetails(ofcId);
        a.findViewById(R.id.ofc_information_blue_tv3).performClick();
        settle();
        View submit = a.findViewById(R.id.fra_comment_ofc_tvbtn);
        submit.performClick();
        assertEquals("请输入您的点评", dialogMessage());
        dismiss();
        // Five characters fill the field but fail the length rule, so the message changes from
        // "empty" to "too short".
        type(a, R.id.fra_comment_ofc_message, "很好的服务");
        submit.performClick();
        assertEquals("点评内容要大于10个字", dialogMessage());
        dismiss();
        // Ten spaces raise the same length refusal. `waitFor` is used here because this refusal
        // may arrive after the click returns.
        type(a, R.id.fra_comment_ofc_message, "          ");
        submit.performClick();
        waitFor("refusal", () -> "点评内容要大于10个字".equals(dialogMessage()));
        dismiss();

        // Clearing the token leaves the client without a session. The comment below is long enough
        // to pass the form checks, so the only thing that fails is the session, which sends the
        // user to login.
        AppUtils.token = "";
        type(a, R.id.fra_comment_ofc_message, "讲解耐心，推荐的项目很合适");
        submit.performClick();
        waitFor("login", () -> !AppUtils.loggedIn);
        started(LoginActivity.class);
        assertEquals(before, comments(ofcId));

        // The OFC id 99 is not among the seeded OFCs. The screen shows the not-found message and
        // leaves the name field empty.
        OFCInformationActivity unknown = open(OFCInformationActivity.class, to(OFCInformationActivity.class).putExtra("ofc_id", "99"));
        waitFor("message", () -> "该OFC不存在".equals(dialogMessage()));
        assertEquals("", text(unknown.findViewById(R.id.ofc_information_item), R.id.item_ofc_name));
    }

    @Test
    public void applicationsNeedTheBankCustodyAccount() throws Exception {
        // With `xwStatus` 0, each of the three entry screens must finish and start
        // `NeedXwActivity` instead of showing its form.
        signIn("13900001452").xwStatus = 0;
        for (Class<? extends Activity> c : new Class[]{JoinOFCActivity.class, LoanActivity.class, LeadIntroduceActivity.class}) {
            Activity a = open(c, to(c));
            // The lead-introduce screen performs the check only when its apply link is tapped, so
            // it is settled and tapped first.
            if (a instanceof LeadIntroduceActivity) {
                settle();
                tapApplyLink((LeadIntroduceActivity) a);
            }
            waitFor(c.getSimpleName() + " closed", a::isFinishing);
            started(NeedXwActivity.class);
        }
    }

    @Test
    public void loanFormChecksEachFieldThenTheImagesAndTheServerTheAmount() throws Exception {
        Store.User user = verified("13900001453");
        LoanActivity a = loanScreen();
        waitFor("form", () -> a.findViewById(R.id.fra_loan_loan_tvbtn) != null);
        View submit = a.findViewById(R.id.fra_loan_loan_tvbtn);
        // Each row holds a view id as a string, the refusal expected while that field is empty,
        // and the text to fill in. Submit is clicked before each field is filled, so the refusals
        // appear in row order.
        String[][] fields = {{"" + R.id.fra_loan_loan_account, "请输入借款金额", "八万元"}, {"" + R.id.fra_loan_loan_usage, "请输入借款用途", "装修"},
                {"" + R.id.fra_loan_loan_term, "请输入借款期限", "12个月"}, {"" + R.id.fra_loan_loan_desc, "请输入还款说明", "工资还款"}};
        for (String[] field : fields) {
            submit.performClick();
            assertEquals(field[1], dialogMessage());
            dismiss();
            type(a, Integer.parseInt(field[0]), field[2]);
        }
        submit.performClick();
        // With all four fields filled but no image picked, the form refuses with the
        // image-compression message.
        assertEquals("图片正在压缩，请稍后重试", dialogMessage());
        dismiss();
        // One image is picked and sent once packed. The amount typed as words passes the form
        // checks but is refused after submission, and the loop confirms no loan was stored for
        // this user.
        pick(a, a.findViewById(R.id.fra_loan_loan_file), 1);
        submitWhenPacked(submit);
        waitFor("refusal", () -> "请输入正确的借款金额".equals(dialogMessage()));
        for (JSONObject loan : server.ofc.loans) {
            assertFalse(loan.getInt("user_id") == user.id);
        }
    }

    @Test
    public void loanOverTheLimitIsRejectedAndClosedOnConfirm() throws Exception {
        Store.User user = verified("13900001454");
        JSONObject loan = reviewDue(new JSONObject().put("loan_id", server.store.nextId()).put("user_id", user.id)
                .put("borrow_amount", OfcRoutes.LOAN_LIMIT.add(java.math.BigDecimal.ONE).toPlainString()).put("files", 1));
        synchronized (server.store) {
            server.ofc.loans.add(loan);
        }
        LoanActivity a = loanScreen();
        waitFor("status page", () -> a.findViewById(R.id.fra_loan_status_tv) != null);
        assertEquals("很抱歉，您申请的500,001.00元借款未通过审核：超出可借额度500,000.00元",
                text(a.findViewById(android.R.id.content), R.id.fra_loan_status_tv));
        // The status icon is identified by the resource id its drawable was created from.
        assertEquals(R.mipmap.failure, shadowOf(((ImageView) a.findViewById(R.id.fra_loan_status_iv)).getDrawable()).getCreatedFromResId());
        // Confirming on the rejection page must bring the form back. The server must also mark
        // this same stored object CLOSED, which is why the seeded `loan` can be checked directly.
        a.findViewById(R.id.fra_loan_status_tvbtn).performClick();
        waitFor("form again", () -> a.findViewById(R.id.fra_loan_loan_real_name) != null);
        assertEquals(OfcRoutes.CLOSED, loan.getInt("status"));
    }

    @Test
    public void joinAndLeaderApplicationsAreApprovedAfterTheReview() throws Exception {
        Store.User user = verified("13900001455");
        synchronized (server.store) {
            // Both applications are seeded as already reviewed, so the join page shows approval
            // and the user appears in the lead list with the project name.
            server.ofc.joins.put(user.id, reviewDue(new JSONObject().put("files", 1)));
            server.ofc.leaders.put(user.id, reviewDue(new JSONObject().put("project_name", "宁波制造设备融资").put("files", 1)));
        }
        JoinOFCActivity join = open(JoinOFCActivity.class, to(JoinOFCActivity.class));
        waitFor("status page", () -> join.findViewById(R.id.fra_join_ofc_status_tv) != null);
        assertEquals("恭喜您已通过审核，成为平台OFC", text(join.findViewById(android.R.id.content), R.id.fra_join_ofc_status_tv));

        LeadIntroduceActivity intro = open(LeadIntroduceActivity.class, to(LeadIntroduceActivity.class));
        settle();
        assertTrue(page(intro, LeaderListFragment.class).contains(user.realName + "：领投宁波制造设备融资"));
        tapApplyLink(intro);
        // The test waits until an activity has actually been started before `started` picks it up
        // and `open` launches it.
        waitFor("apply screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        LeadApplyActivity status = open(LeadApplyActivity.class, started(LeadApplyActivity.class));
        assertEquals("您已是平台认证领投人", text(status.findViewById(android.R.id.content), R.id.act_lead_apply_status_tv));
        // For a certified leader the status text is shown and the application form's scroll view
        // is hidden.
        assertEquals(View.GONE, status.findViewById(R.id.act_lead_apply_sv).getVisibility());
    }

    @Test
    public void leaderApplicationWithABadEmailIsRefusedWithItsReason() throws Exception {
        Store.User user = verified("13900001456");
        // Code 0, together with the name and phone extras, opens the application form directly.
        LeadApplyActivity a = open(LeadApplyActivity.class, to(LeadApplyActivity.class).putExtra("code", 0)
                .putExtra("real_name", user.realName).putExtra("user_name", user.phone));
        type(a, R.id.act_lead_apply_project, "苏州物流车辆周转");
        type(a, R.id.act_lead_apply_amount, "20000");
        type(a, R.id.act_lead_apply_email, "lead.example.com");
        pick(a, a.findViewById(R.id.act_lead_apply_file), 2);
        // The email has no "@", so the submission is refused. The screen stays open and no leader
        // entry is created for the user.
        submitWhenPacked(a.findViewById(R.id.act_lead_apply_tvbtn));
        waitFor("refusal", () -> "请输入正确的电子邮箱".equals(dialogMessage()));
        assertFalse(a.isFinishing());
        assertNull(server.ofc.leaders.get(user.id));
    }

    @Test
    public void pickerStopsAtFifteenAndCancelLeavesTheFormAsItWas() throws Exception {
        MultiUploadActivity picker = open(MultiUploadActivity.class, to(MultiUploadActivity.class));
        TextView ok = picker.findViewById(R.id.ok_button);
        // Ticking items 0 to 14 fills the limit of 15. A sixteenth tick only raises the toast and
        // leaves the count unchanged.
        for (int i = 0; i < 15; i++) {
            tick(picker, i);
        }
        assertEquals("完成(15/15)", ok.getText().toString());
        tick(picker, 15);
        assertEquals("最多选取15张图片！", ShadowToast.getTextOfLatestToast());
        assertEquals("完成(15/15)", ok.getText().toString());
        // Ticking item 3 again deselects it, so the count drops to 14 and the returned "path" list
        // leaves that item out.
        tick(picker, 3);
        assertEquals("完成(14/15)", ok.getText().toString());
        ok.performClick();
        List<String> paths = shadowOf(picker).getResultIntent().getStringArrayListExtra("path");
        assertEquals(14, paths.size());
        assertFalse(paths.contains(OfcJobsTest.Gallery.paths.get(3)));

        verified("13900001457");
        JoinOFCActivity form = open(JoinOFCActivity.class, to(JoinOFCActivity.class));
        waitFor("form", () -> form.findViewById(R.id.fra_join_ofc_add_file) != null);
        form.findViewById(R.id.fra_join_ofc_add_file).performClick();
        // Tapping add-file starts the picker for a result. That request's intent opens a second
        // picker, which is then cancelled.
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(form).getNextStartedActivityForResult();
        MultiUploadActivity second = open(MultiUploadActivity.class, request.intent);
        tick(second, 0);
        second.findViewById(R.id.cancel).performClick();
        assertEquals(201, shadowOf(second).getResultCode());
        // Feeding the cancel result (code 201) back to the form leaves its label at the default,
        // so the image ticked before cancelling is discarded.
        shadowOf(form).receiveResult(request.intent, 201, shadowOf(second).getResultIntent());
        assertEquals("点击选择图片", text(form.findViewById(android.R.id.content), R.id.fra_join_ofc_add_file));
    }

    @Test
    public void loanStateThatComesAfterTheScreenWasStoppedIsShownOnReturn() throws Exception {
        verified("13900003002");
        // The screen is created before its server replies are handled. It is stopped and its state
        // saved, the replies settle while it is stopped, and on restart the loan form fragment
        // must be in place.
        ActivityController<LoanActivity> c = openBeforeItsReplies(LoanActivity.class, new Intent());
        c.pause().stop().saveInstanceState(new Bundle());
        settle();
        c.start().resume();
        assertTrue(c.get().getFragmentManager().findFragmentById(R.id.act_loan_framelayout) instanceof LoanLoanFragment);
    }
}
