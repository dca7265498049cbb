/*
 * Drives the app's sign-in screens end to end under Robolectric against the test server that
 * AppTestBase exposes as server, with one test per user job. Each test seeds a user through user()
 * or signIn(), starts an activity with start(), fills fields with type() and presses buttons with
 * click(). It then follows the app by draining started intents with started() and launching the
 * next screen from that intent, since Robolectric records a startActivity call without running the
 * target. Captcha and SMS codes are read from server.store, keyed by device id and by phone.
 */
package com.evvolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.evvolin.activity.AccountListActivity;
import com.evvolin.activity.ChangePasswordSuccessActivity;
import com.evvolin.activity.ChangePhoneSuccessActivity;
import com.evvolin.activity.FindPasswordIdCardActivity;
import com.evvolin.activity.FindPasswordPhoneActivity;
import com.evvolin.activity.FindPasswordResetActivity;
import com.evvolin.activity.FindPasswordSuccessActivity;
import com.evvolin.activity.IndexActivity;
import com.evvolin.activity.LoginActivity;
import com.evvolin.activity.MyInformationActivity;
import com.evvolin.activity.MySafeCenterActivity;
import com.evvolin.activity.MysafecenterPhoneChange2Activity;
import com.evvolin.activity.MysafecenterSetQuestionSuccessActivity;
import com.evvolin.activity.RegisterProtocolActivity;
import com.evvolin.activity.RegisterSuccessActivity;
import com.evvolin.activity.WXLoginActivity;
import com.evvolin.framgent.MysafecenterSetQuestionFragment;
import com.evvolin.stub.SecurityRoutes;
import com.evvolin.stub.Store;
import com.evvolin.stub.WxRoutes;
import com.evvolin.util.AppUtils;
import com.evvolin.util.StringUtils;
import com.evvolin.util.WxUtils;
import com.evvolin.view.SelectOneActivity;
import com.evvolin.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The sign-in jobs: log in, register, recover the password, WeChat, log out, security centre. */
public class SignInJobsTest extends AppTestBase {
    /**
     * Number the customer-service dialog must show and dial; the call test compares against it
     * verbatim, dashes included.
     */
    static final String SERVICE_PHONE = "400-555-0100";

    /**
     * Runs before each test: clears the in-memory login flag and token and writes empty strings
     * over the saved token and WeChat refresh token, so a session or refresh token left by an
     * earlier test cannot sign this one in.
     */
    @Before
    public void signedOut() {
        AppUtils.loggedIn = false;
        AppUtils.token = "";
        AppUtils.saveToken(RuntimeEnvironment.getApplication(), "");
        WxUtils.saveRefreshToken(RuntimeEnvironment.getApplication(), "");
    }

    // ---- helpers shared with SignInRulesTest ----

    static <T extends Activity> T start(Class<T> type, Intent intent) throws Exception {
        // setup() takes the activity through create, start, resume and visible in one call;
        // settle() follows before the activity is returned, as it does after every click.
        T a = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return a;
    }

    /**
     * Builds an Intent from alternating key/value arguments: Integer values go in with putInt and
     * every other value is cast to String, so extras("index", 3, "wx_name", "x") gives an int
     * index 3 and a string wx_name. An odd argument count throws ArrayIndexOutOfBoundsException at
     * keysAndValues[i + 1], a value of another type throws ClassCastException, and a null value is
     * stored as a null string.
     */
    static Intent extras(Object... keysAndValues) {
        Bundle b = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object v = keysAndValues[i + 1];
            if (v instanceof Integer) {
                b.putInt((String) keysAndValues[i], (Integer) v);
            } else {
                b.putString((String) keysAndValues[i], (String) v);
            }
        }
        return new Intent().putExtras(b);
    }

    /**
     * Opens the login screen with the int extra page; the tests pass 0 to land on the log-in form
     * and 1 to land on the register form.
     */
    static LoginActivity login(int page) throws Exception {
        return start(LoginActivity.class, extras("page", page));
    }

    /**
     * The TextView cast also covers EditText and Button, since both extend TextView.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text directly, with no focus change or key events; text watchers still fire.
     */
    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /**
     * performClick() runs the view's click listener synchronously; settle() follows so callers
     * check the outcome after it.
     */
    static void click(Activity a, int id) throws Exception {
        a.findViewById(id).performClick();
        settle();
    }

    /** The next started activity of the given class (others started before it are skipped). */
    static Intent started(Class<?> type) throws Exception {
        // Single-element array, because the lambda may only capture effectively final locals but
        // has to hand the match back.
        Intent[] found = {null};
        waitFor(type.getSimpleName() + " started", () -> {
            Intent i;
            // Pops intents off the application's started-activity queue until one names the wanted
            // class. Every non-matching intent popped before it is consumed, so a later started()
            // call cannot see it; each poll by waitFor resumes draining where the last one
            // stopped.
            while (found[0] == null && (i = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                // Intents without an explicit component, such as the ACTION_DIAL one from the call
                // dialog, never match here.
                if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The message of the dialog shown last (one-button or two-button). */
    static String dialogText() {
        // getLatestDialog() keeps returning the last dialog even after it is dismissed, so
        // isShowing() is checked and null is returned for a closed or absent dialog.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) {
            return null;
        }
        View one = d.findViewById(R.id.dialog_one_message);
        // One-button dialogs carry dialog_one_message and two-button ones dialog_two_message;
        // findViewById gives null for the id a layout lacks, and that null picks the branch.
        return ((TextView) (one != null ? one : d.findViewById(R.id.dialog_two_message))).getText().toString();
    }

    static void waitForDialog(String message) throws Exception {
        // The expected message is the receiver, so a null from dialogText() just means not shown
        // yet instead of throwing.
        waitFor("dialog " + message, () -> message.equals(dialogText()));
    }

    static String device() {
        // Key under which the server files the captcha it issued to this emulated device.
        return StringUtils.getDeviceId(RuntimeEnvironment.getApplication());
    }

    /** Forgets the captcha shown to this device, so that captcha() waits for the next one. */
    static void newCaptcha() {
        // Locks server.store, the same monitor code() takes, while removing the entry.
        synchronized (server.store) {
            server.store.captchas.remove(device());
        }
    }

    static String captcha() throws Exception {
        // Waits until the server has recorded a captcha for this device, then reads it again under
        // the lock; after newCaptcha() this is the captcha from the next captcha request.
        waitFor("captcha", () -> code(server.store.captchas, device()) != null);
        return code(server.store.captchas, device());
    }

    /** The SMS code the stand-in sent to the phone, once a click asked for one. */
    static String sms(String phone, Callable<Boolean> shown) throws Exception {
        // Both conditions must hold: the code is in server.store.smsCodes, and the caller's screen
        // check is true, usually the send button's countdown text ending in 秒后重新发送. That way the
        // app has handled the send reply before the code is typed. A code left from an earlier
        // send would satisfy the first condition on its own, hence forgetSms() before the click.
        waitFor("SMS to " + phone, () -> code(server.store.smsCodes, phone) != null && shown.call());
        return code(server.store.smsCodes, phone);
    }

    /**
     * Drops any SMS code stored for the phone, so that sms() waits for a new one.
     */
    static void forgetSms(String phone) {
        synchronized (server.store) {
            server.store.smsCodes.remove(phone);
        }
    }

    /**
     * Every read of the shared code maps synchronizes on server.store, matching newCaptcha() and
     * forgetSms().
     */
    private static String code(java.util.Map<String, String> codes, String key) {
        synchronized (server.store) {
            return codes.get(key);
        }
    }

    /**
     * Seeds a signed-in user through signIn() and sets the password on the returned object; the
     * tests later assert on this same object's fields after the app's requests, so they expect the
     * server to update it in place.
     */
    static Store.User user(String phone, String password) {
        Store.User u = signIn(phone);
        u.password = password;
        return u;
    }

    /** Delivers WeChat's sign-in reply to the app as the WeChat app does (MMessageActV2.send). */
    static void deliverWxReply(String code, int errCode) {
        // Builds the SendAuth response and writes it into a Bundle with the SDK's own toBundle, so
        // the extras use the SDK's keys.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        resp.state = "evvolin_wx_login123456";
        resp.errCode = errCode;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        // The content string and SDK version also feed the checksum extra below, computed with the
        // SDK's routine over content, version and sender package.
        String content = "weixin://sendresp?appid=" + WxUtils.APP_ID;
        int version = com.tencent.mm.opensdk.constants.Build.SDK_INT;
        Intent intent = new Intent().setClassName("com.evvolin", "com.evvolin.wxapi.WXEntryActivity").putExtras(bundle)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_sdkVersion", version)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, version, "com.tencent.mm"));
        // Before launching, confirms through the manifest that the intent resolves to
        // WXEntryActivity and that it is exported, since it is called from another app; a manifest
        // change that breaks either fails here.
        ActivityInfo entry = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo;
        assertEquals(WXEntryActivity.class.getName(), entry.name);
        assertTrue(entry.exported);
        // The reply is delivered by creating the entry activity with this intent, not through the
        // started-activity queue.
        Robolectric.buildActivity(WXEntryActivity.class, intent).setup();
    }

    /**
     * Registers a package under WeChat's package name with a one-entry signature array, so
     * package-manager lookups for com.tencent.mm find an installed app; without it the WeChat
     * button only shows a toast, as SignInRulesTest checks.
     */
    static void installWeChat() {
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        wx.applicationInfo = new ApplicationInfo();
        wx.applicationInfo.packageName = "com.tencent.mm";
        wx.signatures = new Signature[]{new Signature("3082")};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wx);
    }

    /**
     * Checks a completed sign-in: the home screen started with index extra 4 and
     * FLAG_ACTIVITY_CLEAR_TOP, the login flag is set, and both the in-memory and the saved token
     * equal the user's token. The final non-empty check matters because two empty tokens would
     * also compare equal.
     */
    static void assertSignedIn(Store.User u) throws Exception {
        Intent home = started(IndexActivity.class);
        assertEquals(4, home.getIntExtra("index", 0));
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(AppUtils.loggedIn);
        assertEquals(u.token, AppUtils.token);
        assertEquals(u.token, AppUtils.getToken(RuntimeEnvironment.getApplication()));
        assertFalse(u.token.isEmpty());
    }

    // ---- jobs ----

    @Test
    public void logInWithPhoneAndPassword() throws Exception {
        // The token is blanked first, so the non-empty token that assertSignedIn finds must have
        // been issued by this log-in.
        Store.User u = user("13900000701", "abc12345");
        u.token = "";
        AppUtils.loggedIn = false;
        // Opened with index 0; the title check confirms it shows the log-in form.
        LoginActivity a = start(LoginActivity.class, extras("index", 0));
        assertEquals("立即登录", text(a, R.id.title_login_tv));
        type(a, R.id.fra_login_register_phone_et, u.phone);
        type(a, R.id.fra_login_register_key_et, "abc12345");
        click(a, R.id.fra_login_tvbtn);
        assertSignedIn(u);
        // The log-in screen finishes itself once the home screen is started.
        assertTrue(a.isFinishing());
    }

    @Test
    public void registerWithCaptchaSmsAndAgreement() throws Exception {
        // Order on the register form: type the phone and the current captcha, request the SMS,
        // type the code with a password and a referrer phone, tick the agreement, then submit.
        String phone = "13900000702";
        // Cleared before the screen opens, so that captcha() returns the one issued to this
        // register form.
        newCaptcha();
        LoginActivity a = login(0);
        click(a, R.id.title_login_jump);
        assertEquals("免费注册", text(a, R.id.title_login_tv));
        type(a, R.id.fra_register_register_phone_et, phone);
        type(a, R.id.fra_register_register_identifying_code_pic_et, captcha());
        click(a, R.id.fra_register_register_identifying_code_get);
        type(a, R.id.fra_register_register_identifying_code_et,
                sms(phone, () -> text(a, R.id.fra_register_register_identifying_code_get).endsWith("秒后重新发送")));
        type(a, R.id.fra_register_register_key_et, "reg_pass1");
        // Referrer field, filled with an existing user's phone; the server records it as
        // u.referrer.
        type(a, R.id.fra_register_register_phone_get_et, "13900000701");
        // Ticking the box opens the agreement screen; its reply, request code 2 with extra status
        // 2, is fed back before submitting.
        click(a, R.id.fra_register_check);
        Intent protocol = started(RegisterProtocolActivity.class);
        shadowOf(a).receiveResult(protocol, 2, new Intent().putExtra("status", 2));
        click(a, R.id.fra_register_tvbtn);
        started(RegisterSuccessActivity.class);
        assertTrue(a.isFinishing());
        // The new user exists on the server with the typed password and referrer.
        Store.User u = server.store.byPhone(phone);
        assertEquals("reg_pass1", u.password);
        assertEquals("13900000701", u.referrer);

        // The success screen is launched separately because started() only sees its intent; after
        // the main looper idles 5 seconds, it starts the login screen by itself.
        start(RegisterSuccessActivity.class, new Intent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        started(LoginActivity.class);
    }

    @Test
    public void recoverPasswordByPhoneIdentityAndNewPassword() throws Exception {
        // userType 2 with a bank card on file, so the identity step shows the bank-card row,
        // unlike the type-1 user in SignInRulesTest.
        Store.User u = user("13900000703", "abc12345");
        u.userType = 2;
        u.realName = "张三";
        u.idCode = "11010119900101123X";
        u.bankCard = "6222020200112233445";
        newCaptcha();
        LoginActivity login = login(0);
        // The link only records FindPasswordPhoneActivity's intent; the test starts the activity
        // from that intent.
        click(login, R.id.fra_login_find_password);
        FindPasswordPhoneActivity a = start(FindPasswordPhoneActivity.class, started(FindPasswordPhoneActivity.class));
        type(a, R.id.act_find_password_phone, u.phone);
        type(a, R.id.act_find_password_verify_code, captcha());
        // Any code from an earlier send is dropped before the click, so sms() waits for this
        // send's code.
        forgetSms(u.phone);
        click(a, R.id.act_find_password_sms_code_tv);
        type(a, R.id.act_find_password_sms_code, sms(u.phone, () -> text(a, R.id.act_find_password_sms_code_tv).endsWith("秒后重新发送")));
        click(a, R.id.act_find_password_tvbtn);
        Intent idIntent = started(FindPasswordIdCardActivity.class);
        // The user type reaches the identity step as the int extra user_type.
        assertEquals(2, idIntent.getIntExtra("user_type", 0));

        FindPasswordIdCardActivity id = start(FindPasswordIdCardActivity.class, idIntent);
        assertEquals(View.VISIBLE, id.findViewById(R.id.act_find_password_idcard_bank_card_ll).getVisibility());
        type(id, R.id.act_find_password_idcard_real_name_et, "张三");
        // The typed ID number ends in lower-case x while the stored one ends in X, so this step
        // passes only if that difference in case is accepted.
        type(id, R.id.act_find_password_idcard_idcard_et, "11010119900101123x");
        type(id, R.id.act_find_password_idcard_bank_card_et, "6222020200112233445");
        click(id, R.id.act_find_password_idcard_tvbtn);

        FindPasswordResetActivity reset = start(FindPasswordResetActivity.class, started(FindPasswordResetActivity.class));
        type(reset, R.id.act_find_password_reset_newpassword, "reset_88");
        type(reset, R.id.act_find_password_reset_confirmpassword, "reset_88");
        click(reset, R.id.act_find_password_reset_tvbtn);
        started(FindPasswordSuccessActivity.class);
        // The new password reached the server's user object, and the reset screen closes.
        assertEquals("reset_88", u.password);
        assertTrue(reset.isFinishing());
    }

    @Test
    public void callCustomerServiceFromTheSignInScreens() throws Exception {
        // Both the log-in and the find-password screens have a service-phone link; each row pairs
        // an activity with its link id and runs the same checks.
        LoginActivity login = login(0);
        FindPasswordPhoneActivity find = start(FindPasswordPhoneActivity.class, new Intent());
        Object[][] rows = {{login, R.id.fra_login_servicephone}, {find, R.id.act_find_password_servicephone}};
        for (Object[] row : rows) {
            click((Activity) row[0], (Integer) row[1]);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("拨打电话", ((TextView) dialog.findViewById(R.id.dialog_two_title)).getText().toString());
            assertEquals(SERVICE_PHONE, dialogText());
            // The positive button must start ACTION_DIAL with a tel: URI of the number, which
            // opens the dialer prefilled and needs no call permission.
            dialog.findViewById(R.id.dialog_two_positiveButton).performClick();
            // Read straight off the queue rather than through started(), since the dial intent has
            // no component.
            Intent dial = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals("tel:" + SERVICE_PHONE, dial.getDataString());
        }
    }

    @Test
    public void weChatSignInBindsAPhoneThenSignsInByRefreshToken() throws Exception {
        // Starts unbound, with WeChat installed and no saved refresh token, so the button hands
        // over to the WeChat app.
        Store.User u = user("13900000704", "abc12345");
        u.wxOpenId = "";
        AppUtils.loggedIn = false;
        installWeChat();
        LoginActivity a = login(0);
        click(a, R.id.fra_login_wx);
        // No toast means the installed check passed and no error was shown.
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        WxRoutes.Person person = new WxRoutes.Person("微信小明");
        // authorize() returns a code for person on the server's WeChat side, which is then
        // delivered as a successful reply.
        deliverWxReply(server.wx.authorize(person), BaseResp.ErrCode.ERR_OK);
        Intent bind = started(WXLoginActivity.class);
        assertEquals(person.openId, bind.getStringExtra("open_id"));
        assertEquals(person.unionId, bind.getStringExtra("union_id"));
        // The access token handed to the bind screen belongs to this person, and a refresh token
        // has been saved.
        assertEquals(person, server.wx.person(bind.getStringExtra("access_token")));
        assertFalse(WxUtils.getRefreshToken(a).isEmpty());

        WXLoginActivity w = start(WXLoginActivity.class, bind);
        assertEquals("微信昵称：微信小明", text(w, R.id.act_wx_login_wx_name));
        // Binding signs in with phone and password; afterwards the user's wxOpenId and wxName hold
        // the WeChat identity.
        type(w, R.id.act_wx_login_register_phone_et, u.phone);
        type(w, R.id.act_wx_login_register_key_et, "abc12345");
        click(w, R.id.act_wx_login_tvbtn);
        assertSignedIn(u);
        assertEquals(person.openId, u.wxOpenId);
        assertEquals("微信小明", u.wxName);

        // next time the stored refresh token signs in without the WeChat app or the phone
        String first = u.token;
        // Signs the app out but keeps the saved refresh token, so the second click signs in from
        // it alone.
        AppUtils.loggedIn = false;
        LoginActivity again = login(0);
        click(again, R.id.fra_login_wx);
        assertSignedIn(u);
        // A new session token is issued, which shows a fresh sign-in rather than the old session
        // reused.
        assertFalse(first.equals(u.token));
        assertTrue(again.isFinishing());
    }

    @Test
    public void logOutFromMyInformation() throws Exception {
        Store.User u = signIn("13900000705");
        String token = u.token;
        // isAccount 1 is the extra under which the log-out button shows.
        MyInformationActivity a = start(MyInformationActivity.class, extras("isAccount", 1));
        assertEquals(View.VISIBLE, a.findViewById(R.id.act_information_logout).getVisibility());
        click(a, R.id.act_information_logout);
        assertEquals("确定要安全退出？", dialogText());
        // Confirming the two-button dialog logs out: the home screen starts with index 4, the
        // token is cleared in memory, and the server no longer knows the old token.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_two_positiveButton).performClick();
        Intent home = started(IndexActivity.class);
        assertEquals(4, home.getIntExtra("index", 0));
        assertFalse(AppUtils.loggedIn);
        assertEquals("", AppUtils.token);
        assertEquals(null, server.store.byToken(token));
    }

    /**
     * Opens the security centre as AccountListActivity with index 3; in these tests wx_flag 0
     * hides the WeChat row and 1 shows it with wx_name.
     */
    static AccountListActivity securityCentre(int wxFlag, String wxName) throws Exception {
        return start(AccountListActivity.class, extras("index", 3, "wx_flag", wxFlag, "wx_name", wxName));
    }

    @Test
    public void changeTheLoginPassword() throws Exception {
        Store.User u = user("13900000706", "abc12345");
        AccountListActivity centre = securityCentre(0, "");
        assertEquals(View.GONE, centre.findViewById(R.id.fra_my_safe_center_wxrl).getVisibility());
        click(centre, R.id.fra_my_safe_center_changepassword_rl);
        MySafeCenterActivity a = start(MySafeCenterActivity.class, started(MySafeCenterActivity.class));
        // The title text sits inside the act_mysafecenter_title include, so it is looked up within
        // that view.
        assertEquals("修改登录密码", ((TextView) a.findViewById(R.id.act_mysafecenter_title).findViewById(R.id.title_tv)).getText().toString());
        type(a, R.id.fra_mysafecenter_key_change_oldpassword, "abc12345");
        type(a, R.id.fra_mysafecenter_key_change_newpassword1, "new_pass9");
        type(a, R.id.fra_mysafecenter_key_change_newpassword2, "new_pass9");
        click(a, R.id.fra_mysafecenter_key_change_tv_btn);
        started(ChangePasswordSuccessActivity.class);
        assertEquals("new_pass9", u.password);
        // After the change the server holds an empty token for the user, ending the old session.
        assertEquals("", u.token);

        // As after registering, the success screen moves on to the login screen after 5 idle
        // seconds.
        start(ChangePasswordSuccessActivity.class, new Intent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        started(LoginActivity.class);
    }

    @Test
    public void changeThePhoneNumberInTwoSteps() throws Exception {
        String oldPhone = "13900000707", newPhone = "13900000708";
        Store.User u = user(oldPhone, "abc12345");
        click(securityCentre(0, ""), R.id.fra_my_safe_center_changeusername_rl);
        MySafeCenterActivity a = start(MySafeCenterActivity.class, started(MySafeCenterActivity.class));
        // The current phone shows masked, 13900000707 as 139****0707, and only appears some time
        // after start, hence the wait.
        waitFor("current phone", () -> "139****0707".equals(text(a, R.id.fra_mysafecenter_phone_change_phone)));
        forgetSms(oldPhone);
        click(a, R.id.fra_mysafecenter_phone_change_identifying_code_get);
        type(a, R.id.fra_mysafecenter_phone_change_identifying_code_et,
                sms(oldPhone, () -> text(a, R.id.fra_mysafecenter_phone_change_identifying_code_get).endsWith("秒后重新发送")));
        type(a, R.id.fra_mysafecenter_phone_change_key_et, "abc12345");
        click(a, R.id.fra_mysafecenter_phone_change_tv_btn);
        Intent step2 = started(MysafecenterPhoneChange2Activity.class);
        // Step one hands the verified password to step two as the string extra password.
        assertEquals("abc12345", step2.getStringExtra("password"));

        // Step two needs its own captcha before an SMS can go to the new phone.
        newCaptcha();
        MysafecenterPhoneChange2Activity b = start(MysafecenterPhoneChange2Activity.class, step2);
        type(b, R.id.act_mysafecenter_phone_change2_phone_et, newPhone);
        type(b, R.id.act_mysafecenter_phone_change2_identifying_code_pic_et, captcha());
        click(b, R.id.act_mysafecenter_phone_change2_identifying_code_get);
        type(b, R.id.act_mysafecenter_phone_change2_identifying_code_et,
                sms(newPhone, () -> text(b, R.id.act_mysafecenter_phone_change2_identifying_code_get).endsWith("秒后重新发送")));
        click(b, R.id.act_mysafecenter_phone_change2_tv_btn);
        started(ChangePhoneSuccessActivity.class);
        assertEquals(newPhone, u.phone);
        // The user now has the new phone, and a lookup by the old phone finds no one.
        assertEquals(null, server.store.byPhone(oldPhone));
    }

    /** Picks the questions through the picker the fragment opens and types the answers. */
    static void fillQuestions(MySafeCenterActivity a, String[] questions, String[] answers) throws Exception {
        // The three question views and three answer views are filled pairwise in order i = 0, 1,
        // 2, then the form is submitted.
        int[] ids = {R.id.fra_mysafecenter_set_question_again_question1, R.id.fra_mysafecenter_set_question_again_question2,
                R.id.fra_mysafecenter_set_question_again_question3};
        int[] answerIds = {R.id.fra_mysafecenter_set_question_again_answer1, R.id.fra_mysafecenter_set_question_again_answer2,
                R.id.fra_mysafecenter_set_question_again_answer3};
        for (int i = 0; i < 3; i++) {
            int id = ids[i];
            Intent[] picker = {null};
            // The click is repeated on every poll until a picker intent shows up in the queue.
            waitFor("question list", () -> {
                a.findViewById(id).performClick();
                picker[0] = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return picker[0] != null;
            });
            assertEquals(SelectOneActivity.class.getName(), picker[0].getComponent().getClassName());
            // The picker must be SelectOneActivity, given exactly SecurityRoutes.QUESTIONS under
            // selectlist.
            assertEquals(SecurityRoutes.QUESTIONS, picker[0].getStringArrayListExtra("selectlist"));
            // The choice comes back as the content extra, with the request code set to the
            // question's index i.
            shadowOf(a).receiveResult(picker[0], i, new Intent().putExtra("content", questions[i]));
            type(a, answerIds[i], answers[i]);
        }
        click(a, R.id.act_mysafecenter_set_question_again_tvbtn);
    }

    @Test
    public void setSecurityQuestionsThenConfirmThemToSetNewOnes() throws Exception {
        // Index 1 opens the page for setting questions; index 3 with q1 to q3 opens the page that
        // confirms questions already set.
        signIn("13900000709");
        String[] q = {SecurityRoutes.QUESTIONS.get(0), SecurityRoutes.QUESTIONS.get(3), SecurityRoutes.QUESTIONS.get(4)};
        String[] answers = {"王芳", "杭州", "实验小学"};
        MySafeCenterActivity set = start(MySafeCenterActivity.class, extras("index", 1));
        fillQuestions(set, q, answers);
        Intent done = started(MysafecenterSetQuestionSuccessActivity.class);
        // The success screen shows what was saved, for example q[1] as question 2 and answers[2]
        // as answer 3.
        MysafecenterSetQuestionSuccessActivity shown = start(MysafecenterSetQuestionSuccessActivity.class, done);
        assertEquals(q[1], text(shown, R.id.act_mysafecenter_set_question_q2));
        assertEquals(answers[2], text(shown, R.id.act_mysafecenter_set_question_a3));

        MySafeCenterActivity again = start(MySafeCenterActivity.class, extras("index", 3, "q1", q[0], "q2", q[1], "q3", q[2]));
        assertEquals(q[2], text(again, R.id.fra_mysafecenter_set_question_again_question3));
        for (int i = 0; i < 3; i++) {
            type(again, new int[]{R.id.fra_mysafecenter_set_question_again_answer1, R.id.fra_mysafecenter_set_question_again_answer2,
                    R.id.fra_mysafecenter_set_question_again_answer3}[i], answers[i]);
        }
        // Correct answers on the confirm page swap the frame to MysafecenterSetQuestionFragment,
        // where new questions are set; the new third answer reaches the success screen as extra
        // A3.
        click(again, R.id.act_mysafecenter_set_question_again_tvbtn);
        waitFor("set page", () -> again.getFragmentManager().findFragmentById(R.id.act_mysafecenter_framelayout)
                instanceof MysafecenterSetQuestionFragment);
        fillQuestions(again, new String[]{q[2], q[1], SecurityRoutes.QUESTIONS.get(5)}, new String[]{"一小", "宁波", "英雄"});
        assertEquals("英雄", started(MysafecenterSetQuestionSuccessActivity.class).getStringExtra("A3"));
    }

    @Test
    public void unbindWeChatInTheSecurityCentre() throws Exception {
        Store.User u = signIn("13900000710");
        // A non-empty open id makes the user count as bound to WeChat.
        u.wxOpenId = "o" + Store.hex(12);
        u.wxName = "微信小红";
        AccountListActivity a = securityCentre(1, u.wxName);
        View row = a.findViewById(R.id.fra_my_safe_center_wxrl);
        assertEquals(View.VISIBLE, row.getVisibility());
        assertEquals("微信登录账号：微信小红", text(a, R.id.fra_my_safe_center_wxname));
        // Clicking the row unbinds: the row hides once the reply is handled and a success toast
        // shows. The open id is cleared while the session token stays known to the server.
        click(a, R.id.fra_my_safe_center_wxrl);
        waitFor("row hidden", () -> row.getVisibility() == View.GONE);
        assertEquals("微信解绑成功", ShadowToast.getTextOfLatestToast());
        assertEquals("", u.wxOpenId);
        assertNotNull(server.store.byToken(u.token));
    }
}
