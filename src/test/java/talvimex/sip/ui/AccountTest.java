/*
 * Drives the account screens with clicks and typed text against a BackendServer started fresh on
 * its own port for each test. Results are read from the app's preferences, from the activities
 * started and from message dialogs. told finds the message of a waiting TalvimexDialog, answer
 * waits for it and presses OK, and click pairs a button press with answer. Image and SMS codes are
 * read back from the server object, so registration and unregistration run end to end.
 */
package talvimex.sip.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.solreren.hidecall.R;
import cn.solreren.services.ApiConfig;
import stubs.backend.BackendServer;
import talvimex.sip.testing.DeviceData;
import talvimex.sip.testing.TestSupport;
import talvimex.sip.utils.CallBackPreferencesWrapper;

/** Register, login, change password, logout and unregister, driven through the screens against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /** The stand-in's demo account (data.json); NEW is not registered. */
    private static final String PHONE = "13800138000";
    private static final String PWD = "123456";
    private static final String NEW = "13912345678";
    /**
     * The same singleton the screens write to, so the assertions see what the screens saved.
     */
    private final CallBackPreferencesWrapper prefs = CallBackPreferencesWrapper.getInstance();
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port, and startBackend also writes the server URL preference that
        // the screens call.
        backend = TestSupport.startBackend();
        DeviceData.register();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static <T extends Activity> T start(Class<T> c, Intent intent) {
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** The message of the shown TalvimexDialog that awaits the user (not a progress one), else null. */
    private static String told() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A TalvimexDialog whose pb_dialog bar is visible is a progress dialog and does not count
        // as a message. Any other dialog class, or a dialog that is no longer showing, also gives
        // null.
        if (!(d instanceof TalvimexDialog) || !d.isShowing() || d.findViewById(R.id.pb_dialog).getVisibility() == View.VISIBLE) {
            return null;
        }
        return ((TextView) d.findViewById(R.id.tv_dialog_msg)).getText().toString();
    }

    /** Waits for the told message, reads it and presses OK. */
    private static String answer() throws Exception {
        // await runs the main looper between checks, which lets the answer arrive. It fails after
        // ten seconds if no message shows.
        TestSupport.await(() -> told() != null);
        String msg = told();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_ok).performClick();
        return msg;
    }

    private static String click(Activity a, int id) throws Exception {
        a.findViewById(id).performClick();
        return answer();
    }

    /**
     * Returns once the screen finishes or a message is waiting. On a refusal the message is left
     * for the caller to read with answer.
     */
    private ActivityLogin login(String phone, String pwd) throws Exception {
        ActivityLogin a = start(ActivityLogin.class, null);
        type(a, R.id.et_number, phone);
        type(a, R.id.et_pwd, pwd);
        a.findViewById(R.id.btn_login).performClick();
        TestSupport.await(() -> a.isFinishing() || told() != null);
        return a;
    }

    private TabHomeActivity home() {
        TabHomeActivity home = start(TabHomeActivity.class, new Intent(Intent.ACTION_MAIN));
        // Opening the More tab makes its activity the host's current one, where the tests find the
        // account rows.
        home.findViewById(R.id.btn_tab_more).performClick();
        return home;
    }

    private static Intent next(Activity a, Class<?> expected) {
        // Takes and removes the next start; if there is none, intent is null and the check throws.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private DialogImCode2 askImageCode(ActivityRegister reg) throws Exception {
        type(reg, R.id.et_number, NEW);
        // The number is typed first. The click opens the image-code dialog, and its r field is
        // awaited because imageCode takes it.
        reg.findViewById(R.id.btn_get_sms_code).performClick();
        DialogImCode2 dlg = (DialogImCode2) ShadowDialog.getLatestDialog();
        TestSupport.await(() -> dlg.r != null);
        return dlg;
    }

    private static void fillForm(ActivityRegister reg, String phone, String code) {
        // Each click toggles a box, so filling the same form twice would untick both agreements.
        reg.findViewById(R.id.cb_protocol).performClick();
        reg.findViewById(R.id.cb_provicy).performClick();
        type(reg, R.id.et_number, phone);
        type(reg, R.id.et_pwd, PWD);
        type(reg, R.id.et_pwd_cfm, PWD);
        type(reg, R.id.et_sms_code, code);
    }

    @Test
    public void registerANewNumberWithImageAndSmsCode() throws Exception {
        ActivityRegister reg = start(ActivityRegister.class, null);
        reg.findViewById(R.id.tv_protocol).performClick();
        // The protocol link opens ActivityNews with the protocol's id as data.id, and the privacy
        // link opens ActivityProvicy.
        assertEquals(ApiConfig.getProtocolId(), next(reg, ActivityNews.class).getStringExtra("data.id"));
        reg.findViewById(R.id.tv_provicy).performClick();
        next(reg, ActivityProvicy.class);
        DialogImCode2 dlg = askImageCode(reg);
        ((TextView) dlg.findViewById(R.id.et_code)).setText(backend.imageCode(dlg.r));
        dlg.findViewById(R.id.btn_ok).performClick();
        assertEquals("验证码已发送到您的手机，请注意查收！", answer());
        // Waits until the SMS button is disabled after a code was sent, before the form is filled.
        TestSupport.await(() -> !reg.findViewById(R.id.btn_get_sms_code).isEnabled());

        // The SMS code is the one the server recorded for NEW, so registration is accepted. The
        // number and password are then saved and the login screen is opened.
        fillForm(reg, NEW, backend.lastSmsCode(NEW));
        assertEquals("注册成功！", click(reg, R.id.btn_register));
        assertEquals(NEW, prefs.getPhoneNumber());
        assertEquals(PWD, prefs.getPassword());
        assertTrue(reg.isFinishing());
        next(reg, ActivityLogin.class);
    }

    @Test
    public void loginSavesTheSessionButLeavesTheTrialFlag() throws Exception {
        ActivityLogin a = login(PHONE, PWD);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The session key from the server is saved with 32 characters. The first-launch flag
        // becomes true while PREF_IS_NEW stays false.
        assertEquals(32, prefs.getPreferenceStringValue("pref_call_key").length());
        assertEquals(PHONE, prefs.getUsername());
        assertEquals(PWD, prefs.getPassword());
        assertTrue(prefs.getPreferenceBooleanValue("first_launch_suceeded_once_key"));
        assertFalse(prefs.getPreferenceBooleanValue("PREF_IS_NEW"));

        // A second login screen has the saved number filled in, and a RESULT_OK from the register
        // screen it started closes it too.
        ActivityLogin again = start(ActivityLogin.class, null);
        assertEquals(PHONE, ((TextView) again.findViewById(R.id.et_number)).getText().toString());
        again.findViewById(R.id.btn_register).performClick();
        Intent register = shadowOf(again).getNextStartedActivityForResult().intent;
        assertEquals(ActivityRegister.class.getName(), register.getComponent().getClassName());
        shadowOf(again).receiveResult(register, Activity.RESULT_OK, null);
        assertTrue(again.isFinishing());
    }

    @Test
    public void changePasswordFromMoreThenTheNewOneLogsIn() throws Exception {
        login(PHONE, PWD);
        TabHomeActivity home = home();
        // The More tab row makes home start ActivityChangePwd, which the test then builds itself
        // from that intent.
        home.getCurrentActivity().findViewById(R.id.layout_change_pwd).performClick();
        ActivityChangePwd cp = start(ActivityChangePwd.class, next(home, ActivityChangePwd.class));
        type(cp, R.id.et_old_pwd, PWD);
        type(cp, R.id.et_pwd, "new456");
        type(cp, R.id.et_pwd_cfm, "new456");
        assertEquals("密码修改成功！", click(cp, R.id.btn_ok));
        assertTrue(cp.isFinishing());
        assertEquals("new456", prefs.getPassword());
        // Logging in with the new password shows the server took the change.
        assertTrue(login(PHONE, "new456").isFinishing());
    }

    @Test
    public void logoutFromMoreClearsTheLoginAndAsksForIt() throws Exception {
        login(PHONE, PWD);
        TabHomeActivity home = home();
        home.getCurrentActivity().findViewById(R.id.layout_logout).performClick();
        // Logout empties the key and the password and clears the first-launch flag, then home
        // starts the login screen for a result.
        assertEquals("", prefs.getPreferenceStringValue("pref_call_key"));
        assertEquals("", prefs.getPassword());
        assertFalse(prefs.getPreferenceBooleanValue("first_launch_suceeded_once_key"));
        assertEquals(ActivityLogin.class.getName(), shadowOf((Activity) home).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void unregisterWithSmsCodeDeletesTheAccountAndLogsOut() throws Exception {
        login(PHONE, PWD);
        TabHomeActivity home = home();
        home.getCurrentActivity().findViewById(R.id.layout_unregister).performClick();
        ActivityUnregister un = start(ActivityUnregister.class, next(home, ActivityUnregister.class));
        // The code comes from the server's record for PHONE. After the account is deleted, the old
        // password is refused at login.
        assertEquals("验证码已发送到您的手机，请注意查收！", click(un, R.id.btn_get_sms_code));
        type(un, R.id.et_sms_code, backend.lastSmsCode(PHONE));
        un.findViewById(R.id.btn_unregister).performClick();
        TestSupport.await(un::isFinishing);
        assertEquals("", prefs.getPreferenceStringValue("pref_call_key"));
        assertFalse(prefs.getPreferenceBooleanValue("first_launch_suceeded_once_key"));
        assertEquals(ActivityLogin.class.getName(), shadowOf((Activity) home).getNextStartedActivityForResult().intent.getComponent().getClassName());
        login(PHONE, PWD);
        assertEquals("用户名或密码错误", answer());
    }

    @Test
    public void registerChecksComeInOrderBeforeAnyRequest() throws Exception {
        ActivityRegister reg = start(ActivityRegister.class, null);
        // Each click reports only the first unmet check, so filling one field at a time walks the
        // order: agreements, number, its 11 digits, password, confirmation, code, then the two
        // passwords matching. The mismatch with "other" shows only once a code is present.
        assertEquals("请先同意注册协议！", click(reg, R.id.btn_register));
        reg.findViewById(R.id.cb_protocol).performClick();
        assertEquals("请先同意隐私协议！", click(reg, R.id.btn_register));
        reg.findViewById(R.id.cb_provicy).performClick();
        assertEquals("手机号码不能为空！", click(reg, R.id.btn_register));
        // Ten digits, one short of 11.
        type(reg, R.id.et_number, "1380013800");
        assertEquals("请输入11位手机号码！", click(reg, R.id.btn_register));
        type(reg, R.id.et_number, PHONE);
        assertEquals("密码不能为空！", click(reg, R.id.btn_register));
        type(reg, R.id.et_pwd, PWD);
        assertEquals("确认密码不能为空！", click(reg, R.id.btn_register));
        type(reg, R.id.et_pwd_cfm, "other");
        assertEquals("验证码不能为空！", click(reg, R.id.btn_register));
        type(reg, R.id.et_sms_code, "123456");
        assertEquals("两次输入的密码不一致！", click(reg, R.id.btn_register));
    }

    @Test
    public void registerAnswersOfTheServerAreToldInWords() throws Exception {
        ActivityRegister reg = start(ActivityRegister.class, null);
        fillForm(reg, PHONE, "123456");
        // PHONE is already registered. NEW with a code that was never requested is refused, and
        // the screen stays open.
        assertEquals("用户已经存在！", click(reg, R.id.btn_register));
        type(reg, R.id.et_number, NEW);
        assertEquals("验证码错误！", click(reg, R.id.btn_register));
        assertFalse(reg.isFinishing());
    }

    @Test
    public void wrongImageCodeGetsNoSmsCode() throws Exception {
        ActivityRegister reg = start(ActivityRegister.class, null);
        DialogImCode2 dlg = askImageCode(reg);
        ((TextView) dlg.findViewById(R.id.et_code)).setText("x" + backend.imageCode(dlg.r));
        dlg.findViewById(R.id.btn_ok).performClick();
        assertEquals("图形验证码错误", answer());
        // No SMS code was recorded for NEW, and the button stays enabled for another try.
        assertNull(backend.lastSmsCode(NEW));
        assertTrue(reg.findViewById(R.id.btn_get_sms_code).isEnabled());
    }

    @Test
    public void loginRefusesEmptyFieldsAndAWrongPassword() throws Exception {
        ActivityLogin a = start(ActivityLogin.class, null);
        assertEquals("手机号码不能为空！", click(a, R.id.btn_login));
        type(a, R.id.et_number, PHONE);
        assertEquals("密码不能为空！", click(a, R.id.btn_login));
        type(a, R.id.et_pwd, "wrong");
        // Empty fields are refused in order, then a wrong password gets the server's refusal, and
        // no session key is saved.
        assertEquals("用户名或密码错误", click(a, R.id.btn_login));
        assertFalse(a.isFinishing());
        assertEquals("", prefs.getPreferenceStringValue("pref_call_key"));
    }
}
