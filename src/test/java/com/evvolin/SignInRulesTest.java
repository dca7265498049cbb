/*
 * Checks the refusals behind the same sign-in screens: input caught on the phone, requests the
 * server turns down, an unreachable server, a reused WeChat code and a missing session. It uses
 * the static helpers of SignInJobsTest and resets the same app state before each test. Most checks
 * type bad input, click, wait for the expected one-button dialog or toast and close it with
 * dismiss(). Each then asserts that the user's record and the app's sign-in state stayed as they
 * were.
 */
package com.evvolin;

import static com.evvolin.SignInJobsTest.captcha;
import static com.evvolin.SignInJobsTest.click;
import static com.evvolin.SignInJobsTest.deliverWxReply;
import static com.evvolin.SignInJobsTest.dialogText;
import static com.evvolin.SignInJobsTest.extras;
import static com.evvolin.SignInJobsTest.fillQuestions;
import static com.evvolin.SignInJobsTest.forgetSms;
import static com.evvolin.SignInJobsTest.installWeChat;
import static com.evvolin.SignInJobsTest.login;
import static com.evvolin.SignInJobsTest.newCaptcha;
import static com.evvolin.SignInJobsTest.sms;
import static com.evvolin.SignInJobsTest.start;
import static com.evvolin.SignInJobsTest.started;
import static com.evvolin.SignInJobsTest.text;
import static com.evvolin.SignInJobsTest.type;
import static com.evvolin.SignInJobsTest.user;
import static com.evvolin.SignInJobsTest.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.evvolin.activity.FindPasswordIdCardActivity;
import com.evvolin.activity.FindPasswordPhoneActivity;
import com.evvolin.activity.FindPasswordResetActivity;
import com.evvolin.activity.LoginActivity;
import com.evvolin.activity.MySafeCenterActivity;
import com.evvolin.activity.MysafecenterPhoneChange2Activity;
import com.evvolin.activity.MysafecenterSetQuestionSuccessActivity;
import com.evvolin.activity.RegisterProtocolActivity;
import com.evvolin.activity.WXLoginActivity;
import com.evvolin.stub.SecurityRoutes;
import com.evvolin.stub.Store;
import com.evvolin.stub.WxRoutes;
import com.evvolin.util.AppUtils;
import com.evvolin.util.WxUtils;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules and refusals the sign-in jobs rest on. */
public class SignInRulesTest extends AppTestBase {

    /**
     * Same reset as SignInJobsTest, so no session or WeChat refresh token carries over between
     * tests.
     */
    @Before
    public void signedOut() {
        AppUtils.loggedIn = false;
        AppUtils.token = "";
        AppUtils.saveToken(RuntimeEnvironment.getApplication(), "");
        WxUtils.saveRefreshToken(RuntimeEnvironment.getApplication(), "");
    }

    /**
     * Closes the latest one-button dialog by its positive button; two-button dialogs use other
     * ids, so this only serves the error dialogs.
     */
    static void dismiss() throws Exception {
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_one_positiveButton).performClick();
        settle();
    }

    @Test
    public void loginChecksThePhoneAndShowsARefusedPassword() throws Exception {
        // Token blanked so that the later check shows the refused attempt issued none.
        Store.User u = user("13900000751", "abc12345");
        u.token = "";
        AppUtils.loggedIn = false;
        LoginActivity a = login(0);
        // Ten digits, one short of a phone number: caught on the phone with a toast, before any
        // request.
        type(a, R.id.fra_login_register_phone_et, "1390000075");
        type(a, R.id.fra_login_register_key_et, "abc12345");
        click(a, R.id.fra_login_tvbtn);
        assertEquals("手机号输入错误", ShadowToast.getTextOfLatestToast());

        type(a, R.id.fra_login_register_phone_et, u.phone);
        // Right phone, wrong password: the server's refusal shows as a dialog, the password field
        // is cleared, and the screen stays open with the app signed out.
        type(a, R.id.fra_login_register_key_et, "abc123456");
        click(a, R.id.fra_login_tvbtn);
        waitForDialog("用户名或密码错误");
        dismiss();
        assertEquals("", text(a, R.id.fra_login_register_key_et));
        assertFalse(AppUtils.loggedIn);
        assertEquals("", u.token);
        assertFalse(a.isFinishing());
    }

    @Test
    public void registerChecksTheFormAndTheStandInRefuses() throws Exception {
        // This phone is taken, for the last check.
        user("13900000752", "abc12345");
        newCaptcha();
        LoginActivity a = login(1);
        // Each row holds a phone, an SMS code, a password and the dialog the form must show. These
        // checks run before any request, so the dialog is read right after the click without
        // waiting. The rows cover an empty phone, a 10-digit phone, an empty SMS code and a
        // password containing a space.
        String[][] form = {{"", "123456", "abc12345", "请输入手机号码"}, {"1390000075", "123456", "abc12345", "手机号码输入错误，请重新输入"},
                {"13900000753", "", "abc12345", "请输入您收到的短信验证码！"}, {"13900000753", "123456", "abc 1234", "登录密码为6-16位的字母、数字、下划线的组合"}};
        // The agreement is accepted first, so it stops none of the rows.
        click(a, R.id.fra_register_check);
        shadowOf(a).receiveResult(started(RegisterProtocolActivity.class), 2, new Intent().putExtra("status", 2));
        for (String[] row : form) {
            type(a, R.id.fra_register_register_phone_et, row[0]);
            type(a, R.id.fra_register_register_identifying_code_et, row[1]);
            type(a, R.id.fra_register_register_key_et, row[2]);
            click(a, R.id.fra_register_tvbtn);
            assertEquals(row[3], dialogText());
            dismiss();
        }
        // an SMS code that the stand-in did not send
        type(a, R.id.fra_register_register_key_et, "abc12345");
        // The fields still hold the last row's phone and code, with the password made valid again,
        // so only the server's SMS check can refuse, and no user is created.
        click(a, R.id.fra_register_tvbtn);
        waitForDialog("短信验证码错误");
        dismiss();
        assertNull(server.store.byPhone("13900000753"));
        // the server out of reach
        whileServerIsDown(() -> {
            click(a, R.id.fra_register_tvbtn);
            waitForDialog("网络异常，请稍后重试");
            dismiss();
        });

        String shown = captcha();
        // A guess certain to differ from the shown captcha: 1111 when it is 0000, otherwise 0000.
        type(a, R.id.fra_register_register_identifying_code_pic_et, shown.equals("0000") ? "1111" : "0000");
        click(a, R.id.fra_register_register_identifying_code_get);
        waitForDialog("图形验证码错误");
        dismiss();
        newCaptcha();
        // Tapping the image asks for a new captcha, which captcha() waits for because newCaptcha()
        // cleared the old one.
        click(a, R.id.fra_register_register_identifying_code_pic_image);
        // A correct captcha for a registered phone is refused at the SMS request.
        type(a, R.id.fra_register_register_phone_et, "13900000752");
        type(a, R.id.fra_register_register_identifying_code_pic_et, captcha());
        click(a, R.id.fra_register_register_identifying_code_get);
        waitForDialog("该手机号已注册");
    }

    @Test
    public void passwordRecoveryRefusesAWrongSmsCodeAndWrongIdentity() throws Exception {
        // A type-1 user with no bank card, so the identity step hides the bank-card row.
        Store.User u = user("13900000754", "abc12345");
        u.userType = 1;
        u.realName = "李四";
        u.idCode = "110101199202023456";
        newCaptcha();
        FindPasswordPhoneActivity a = start(FindPasswordPhoneActivity.class, new Intent());
        type(a, R.id.act_find_password_phone, u.phone);
        type(a, R.id.act_find_password_verify_code, captcha());
        forgetSms(u.phone);
        click(a, R.id.act_find_password_sms_code_tv);
        String code = sms(u.phone, () -> text(a, R.id.act_find_password_sms_code_tv).endsWith("秒后重新发送"));
        // Cleared so that the captcha() call after the refusal waits for a captcha issued after
        // the failed check.
        newCaptcha();
        // A guess certain to differ from the code that was sent.
        type(a, R.id.act_find_password_sms_code, code.equals("000000") ? "111111" : "000000");
        click(a, R.id.act_find_password_tvbtn);
        waitForDialog("短信验证码错误，请重新获取");
        dismiss();
        captcha();
        assertFalse(a.isFinishing());

        // Idling 60 seconds runs the resend countdown out; the button then reads 重新获取 and can send
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("重新获取", text(a, R.id.act_find_password_sms_code_tv));
        type(a, R.id.act_find_password_verify_code, captcha());
        forgetSms(u.phone);
        click(a, R.id.act_find_password_sms_code_tv);
        type(a, R.id.act_find_password_sms_code, sms(u.phone, () -> text(a, R.id.act_find_password_sms_code_tv).endsWith("秒后重新发送")));
        click(a, R.id.act_find_password_tvbtn);
        Intent next = started(FindPasswordIdCardActivity.class);
        FindPasswordIdCardActivity id = start(FindPasswordIdCardActivity.class, next);
        assertEquals(View.GONE, id.findViewById(R.id.act_find_password_idcard_bank_card_ll).getVisibility());
        type(id, R.id.act_find_password_idcard_real_name_et, "李四");
        // Last digit one off from the stored ID number.
        type(id, R.id.act_find_password_idcard_idcard_et, "110101199202023457");
        click(id, R.id.act_find_password_idcard_tvbtn);
        waitForDialog("身份信息不符");
        dismiss();
        type(id, R.id.act_find_password_idcard_idcard_et, u.idCode);
        click(id, R.id.act_find_password_idcard_tvbtn);

        FindPasswordResetActivity reset = start(FindPasswordResetActivity.class, started(FindPasswordResetActivity.class));
        // The mismatch check runs on the phone first; once both fields match, the three-letter
        // password fails the length rule and the stored password is unchanged.
        type(reset, R.id.act_find_password_reset_newpassword, "abc");
        type(reset, R.id.act_find_password_reset_confirmpassword, "abd");
        click(reset, R.id.act_find_password_reset_tvbtn);
        assertEquals("密码不一致，请重新输入", dialogText());
        dismiss();
        type(reset, R.id.act_find_password_reset_confirmpassword, "abc");
        click(reset, R.id.act_find_password_reset_tvbtn);
        waitForDialog("登录密码为6-16位的字母、数字、下划线的组合");
        assertEquals("abc12345", u.password);
    }

    @Test
    public void weChatSignInNeedsTheAppAFreshCodeAndTheRightPassword() throws Exception {
        // Before installWeChat() the button only shows the not-installed toast.
        LoginActivity a = login(0);
        click(a, R.id.fra_login_wx);
        assertEquals("您还未安装微信客户端", ShadowToast.getTextOfLatestToast());

        installWeChat();
        Store.User u = user("13900000755", "abc12345");
        u.wxOpenId = "";
        AppUtils.loggedIn = false;
        WxRoutes.Person person = new WxRoutes.Person("微信小刚");
        String code = server.wx.authorize(person);
        // The cancelled reply does not use the code up: the following successful reply with the
        // same code still reaches the bind screen.
        deliverWxReply(code, BaseResp.ErrCode.ERR_USER_CANCEL);
        deliverWxReply(code, BaseResp.ErrCode.ERR_OK);
        WXLoginActivity w = start(WXLoginActivity.class, started(WXLoginActivity.class));
        type(w, R.id.act_wx_login_register_phone_et, u.phone);
        // A wrong password on the bind screen is refused, the field is cleared and no binding is
        // made.
        type(w, R.id.act_wx_login_register_key_et, "wrong_pass");
        click(w, R.id.act_wx_login_tvbtn);
        waitForDialog("用户名或密码错误");
        dismiss();
        assertEquals("", text(w, R.id.act_wx_login_register_key_et));
        assertEquals("", u.wxOpenId);

        // a code is good for one exchange only
        WxUtils.saveRefreshToken(a, "");
        // With the saved refresh token cleared, the same code is delivered again; the exchange is
        // refused, so no screen starts and no refresh token is saved.
        deliverWxReply(code, BaseResp.ErrCode.ERR_OK);
        settle();
        assertNull(shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("", WxUtils.getRefreshToken(a));
    }

    @Test
    public void securityCentreRefusesWrongPasswordsCodesTakenPhonesAndAnswers() throws Exception {
        // Another user holds this phone, so the new-phone step can hit a taken number.
        user("13900000757", "abc12345");
        Store.User u = user("13900000756", "abc12345");
        // Index 0 is the change-password page: mismatched new passwords are caught on the phone,
        // and a wrong old password is refused by the server, which also clears the fields and
        // keeps the password.
        MySafeCenterActivity pw = start(MySafeCenterActivity.class, extras("index", 0));
        type(pw, R.id.fra_mysafecenter_key_change_oldpassword, "abc123456");
        type(pw, R.id.fra_mysafecenter_key_change_newpassword1, "new_pass9");
        type(pw, R.id.fra_mysafecenter_key_change_newpassword2, "new_pass8");
        click(pw, R.id.fra_mysafecenter_key_change_tv_btn);
        assertEquals("两次输入的登录密码必须一致，请重新输入", dialogText());
        dismiss();
        type(pw, R.id.fra_mysafecenter_key_change_newpassword2, "new_pass9");
        click(pw, R.id.fra_mysafecenter_key_change_tv_btn);
        waitForDialog("原登录密码错误");
        dismiss();
        assertEquals("", text(pw, R.id.fra_mysafecenter_key_change_newpassword1));
        assertEquals("abc12345", u.password);

        // Index 2 opens step one of the phone change.
        MySafeCenterActivity phone = start(MySafeCenterActivity.class, extras("index", 2));
        forgetSms(u.phone);
        click(phone, R.id.fra_mysafecenter_phone_change_identifying_code_get);
        // With () -> true the wait is only for the code to be stored.
        String code = sms(u.phone, () -> true);
        type(phone, R.id.fra_mysafecenter_phone_change_identifying_code_et, code.equals("000000") ? "111111" : "000000");
        type(phone, R.id.fra_mysafecenter_phone_change_key_et, "abc12345");
        click(phone, R.id.fra_mysafecenter_phone_change_tv_btn);
        waitForDialog("短信验证码错误");
        dismiss();
        // step 2 straight away, without passing step 1, and with a phone that is taken
        newCaptcha();
        // Step two opened directly, with a password extra, is refused at the SMS request until
        // step one has passed.
        MysafecenterPhoneChange2Activity b = start(MysafecenterPhoneChange2Activity.class, extras("password", "abc12345"));
        type(b, R.id.act_mysafecenter_phone_change2_phone_et, "13900000757");
        type(b, R.id.act_mysafecenter_phone_change2_identifying_code_pic_et, captcha());
        click(b, R.id.act_mysafecenter_phone_change2_identifying_code_get);
        waitForDialog("请先验证原手机号码");
        dismiss();
        type(phone, R.id.fra_mysafecenter_phone_change_identifying_code_et, code);
        type(phone, R.id.fra_mysafecenter_phone_change_key_et, "abc12345");
        // Passing step one with the real code lets the same step-two screen b continue; it gets a
        // fresh captcha from the image, and the taken phone is then refused.
        click(phone, R.id.fra_mysafecenter_phone_change_tv_btn);
        started(MysafecenterPhoneChange2Activity.class);
        newCaptcha();
        click(b, R.id.act_mysafecenter_phone_change2_identifying_code_pic_image);
        type(b, R.id.act_mysafecenter_phone_change2_identifying_code_pic_et, captcha());
        click(b, R.id.act_mysafecenter_phone_change2_identifying_code_get);
        waitForDialog("该手机号已注册");
        assertEquals("13900000756", u.phone);

        String[] q = {SecurityRoutes.QUESTIONS.get(1), SecurityRoutes.QUESTIONS.get(2), SecurityRoutes.QUESTIONS.get(3)};
        String[] answers = {"赵一", "钱二", "温州"};
        // Questions set once cannot be set again through index 1 without confirming the old
        // answers, and a wrong third answer on the confirm page is refused.
        fillQuestions(start(MySafeCenterActivity.class, extras("index", 1)), q, answers);
        started(MysafecenterSetQuestionSuccessActivity.class);
        MySafeCenterActivity twice = start(MySafeCenterActivity.class, extras("index", 1));
        fillQuestions(twice, q, new String[]{"a", "b", "c"});
        waitForDialog("请先验证原密码保护问题");
        dismiss();
        MySafeCenterActivity confirm = start(MySafeCenterActivity.class, extras("index", 3, "q1", q[0], "q2", q[1], "q3", q[2]));
        type(confirm, R.id.fra_mysafecenter_set_question_again_answer1, "赵一");
        type(confirm, R.id.fra_mysafecenter_set_question_again_answer2, "钱二");
        type(confirm, R.id.fra_mysafecenter_set_question_again_answer3, "杭州");
        click(confirm, R.id.act_mysafecenter_set_question_again_tvbtn);
        waitForDialog("密码保护问题答案错误");
        dismiss();
        // With the server unreachable, both the confirm page and the second set page show the
        // network-error dialog.
        whileServerIsDown(() -> {
            click(confirm, R.id.act_mysafecenter_set_question_again_tvbtn);
            waitForDialog("网络异常，请稍后重试");
            dismiss();
            click(twice, R.id.act_mysafecenter_set_question_again_tvbtn);
            waitForDialog("网络异常，请稍后重试");
        });
    }

    @Test
    public void questionsSavedAfterThePageWasLeftOpenNoScreen() throws Exception {
        signIn("13900003005");
        // The controller is kept so that the activity can be taken down by hand.
        ActivityController<MySafeCenterActivity> c = Robolectric.buildActivity(MySafeCenterActivity.class, extras("index", 1)).setup();
        settle();
        int[] questions = {R.id.fra_mysafecenter_set_question_again_question1, R.id.fra_mysafecenter_set_question_again_question2,
                R.id.fra_mysafecenter_set_question_again_question3};
        int[] answers = {R.id.fra_mysafecenter_set_question_again_answer1, R.id.fra_mysafecenter_set_question_again_answer2,
                R.id.fra_mysafecenter_set_question_again_answer3};
        for (int i = 0; i < 3; i++) {
            // The question texts are typed straight into the question views instead of going
            // through the picker.
            type(c.get(), questions[i], SecurityRoutes.QUESTIONS.get(i));
            type(c.get(), answers[i], "甲乙丙".substring(i, i + 1));
        }
        // Submitted without settle(); after repliesQueued() the activity is paused, stopped and
        // destroyed, and only then is settle() called. The reply is therefore handled with the
        // page gone, and the test expects no screen to start.
        c.get().findViewById(R.id.act_mysafecenter_set_question_again_tvbtn).performClick();
        repliesQueued();
        c.pause().stop().destroy();
        settle();
        assertNull(shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void securityCentreNeedsASignedInSession() throws Exception {
        // The token is set only on the app side, so the phone-change page gets the expired-session
        // dialog, and closing it starts the login screen.
        AppUtils.token = Store.hex(16);
        start(MySafeCenterActivity.class, extras("index", 2));
        waitForDialog("登录已失效，请重新登录");
        dismiss();
        started(LoginActivity.class);
    }
}
