/*
 * Robolectric tests that start TabHomeActivity from launch intents and check where it sends the
 * user. Before each test a backend is started, device data is registered and the phone, contacts
 * and call-log permissions are granted; after each test the backend is stopped. Without the
 * first-launch flag the activity must ask for ActivityLogin and finish when that is cancelled.
 * With the flag set, the tab buttons must switch the hosted activity, and dial intents must pass
 * their number to the dialer or to a started ActivityCall.
 */
package talvimex.sip.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cn.solreren.hidecall.R;
import stubs.backend.BackendServer;
import talvimex.sip.testing.DeviceData;
import talvimex.sip.testing.TestSupport;
import talvimex.sip.utils.CallBackPreferencesWrapper;
import talvimex.sip.utils.ConstValues;

@RunWith(RobolectricTestRunner.class)
public class TabHomeActivityTest {
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.startBackend();
        DeviceData.register();
        // Granting these on the shadow application makes the app's permission checks pass, so the
        // activity does not stop at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ANSWER_PHONE_CALLS);
    }

    @After
    public void tearDown() {
        // Each setUp starts a fresh backend, so this stop pairs one-to-one with that start.
        backend.stop();
    }

    private static TabHomeActivity start(Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so views and click handlers
        // exist before any assertion.
        return Robolectric.buildActivity(TabHomeActivity.class, intent).setup().get();
    }

    @Test
    public void freshInstallAsksForLoginAndClosesWithoutIt() {
        TabHomeActivity home = start(new Intent(Intent.ACTION_MAIN));
        // If no activity was started for result this is null and reading .intent throws, which
        // fails the test.
        Intent login = shadowOf((Activity) home).getNextStartedActivityForResult().intent;
        assertEquals(ActivityLogin.class.getName(), login.getComponent().getClassName());
        // Returning RESULT_CANCELED with no data acts as the user backing out of login.
        shadowOf((Activity) home).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertTrue(home.isFinishing());
    }

    @Test
    public void loggedInStartShowsDialerAndMainBarSwitchesTabs() {
        // With this flag set before start, the test expects no login prompt, which the null check
        // on the next started activity confirms.
        CallBackPreferencesWrapper.getInstance().setPreferenceBooleanValue("first_launch_suceeded_once_key", true);
        TabHomeActivity home = start(new Intent(Intent.ACTION_MAIN));
        assertNull(shadowOf((Activity) home).getNextStartedActivity());
        assertTrue(home.getCurrentActivity() instanceof ActivityDialer);
        assertEquals(View.VISIBLE, home.getMainBarVisibility());

        home.findViewById(R.id.btn_tab_recharges).performClick();
        assertTrue(home.getCurrentActivity() instanceof ActivityRecharges);
        home.findViewById(R.id.btn_tab_more).performClick();
        assertTrue(home.getCurrentActivity() instanceof ActivityMoreSettings);
        home.findViewById(R.id.btn_tab_dialer).performClick();
        assertTrue(home.getCurrentActivity() instanceof ActivityDialer);
        assertTrue(home.findViewById(R.id.btn_tab_dialer).isSelected());

        home.findViewById(R.id.btn_tab_contacts).performClick();
        // Unlike the other tabs, contacts opens ActivityPhoneBook as a separate activity, so it is
        // checked through the started-activity queue and not through getCurrentActivity().
        assertEquals(ActivityPhoneBook.class.getName(), shadowOf((Activity) home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dialIntentsHandTheirNumberToTheDialer() {
        CallBackPreferencesWrapper.getInstance().setPreferenceBooleanValue("first_launch_suceeded_once_key", true);
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("sip:10086")));
        // The number from the sip: URI is read back through the dialer's static instance.
        assertEquals("10086", ActivityDialer.getInstance().getAddressNumber());

        // A tel: number is called at once by the default dial mode, the in-app call-back.
        ActivityController<TabHomeActivity> running = Robolectric.buildActivity(TabHomeActivity.class,
                new Intent(Intent.ACTION_CALL, Uri.parse("tel:10010"))).setup();
        assertEquals("10010", nextCallBack().getStringExtra(ConstValues.DATA_CONTACT_NUMBER));

        // A link sent to the running app (singleTask) arrives through onNewIntent.
        running.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:10021")));
        assertEquals("10021", nextCallBack().getStringExtra(ConstValues.DATA_CONTACT_NUMBER));
    }

    /**
     * Drains the application's started-activity queue up to and including the first ActivityCall
     * start and returns it. Earlier starts are discarded. Later calls see only newer starts, which
     * is why the tel:10021 check does not find the 10010 intent again. If no ActivityCall was
     * started, getNextStartedActivity returns null and the getComponent call throws, failing the
     * test.
     */
    private static Intent nextCallBack() {
        Intent started;
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!ActivityCall.class.getName().equals(started.getComponent().getClassName()));
        return started;
    }
}
