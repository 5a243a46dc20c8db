/*
 * Exercises the dialer tab inside TabHomeActivity over a fixed device: three contacts, the third
 * with two numbers, and three call-log entries, two of them for one number. setUp starts a
 * BackendServer, fills the provider and builds home. start can build further homes, and tearDown
 * destroys every controller it made. Keys are pressed through type, and starts are read through
 * next, which skips permission requests. ListView rows are read as the Maps their adapters hold.
 * Some tests build ActivityCall or ActivityPhoneBook, or send phone-state broadcasts, and check
 * what the dialer does.
 */
package talvimex.sip.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import cn.solreren.hidecall.R;
import stubs.backend.BackendServer;
import talvimex.sip.services.AutoAnswerIntentService;
import talvimex.sip.services.AutoAnswerIntentService2;
import talvimex.sip.testing.DeviceData;
import talvimex.sip.testing.TestSupport;
import talvimex.sip.utils.CallBackPreferencesWrapper;
import talvimex.sip.utils.CallLogManager;
import talvimex.sip.utils.ConstValues;
import talvimex.sip.utils.MyConfig;

/** The dialer tab as TabHomeActivity hosts it, over three contacts and three call-log entries. */
@RunWith(RobolectricTestRunner.class)
public class ActivityDialerTest {
    private final CallBackPreferencesWrapper prefs = CallBackPreferencesWrapper.getInstance();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so tearDown destroys every home built, including the extra ones a test starts.
     */
    private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();
    private BackendServer backend;
    private TabHomeActivity home;
    private ActivityDialer dialer;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.startBackend();
        DeviceData.register();
        DeviceData.addContact("1", "张三", "ZHANG SAN", "13800000001");
        DeviceData.addContact("2", "李四", "LI SI", "13900000002");
        DeviceData.addContact("3", "王五", "WANG WU", "13700000003");
        // The same contact id again, so contact 3 gets a second number while the contacts list
        // still counts three.
        DeviceData.addContact("3", "王五", "WANG WU", "13700000033");
        // Dates set the log order: 10086 at 2000 is newest, the named call at 1000 comes next, and
        // 10086 at 500 is last.
        DeviceData.addCall("13900000002", "李四", 1000);
        DeviceData.addCall("10086", null, 2000);
        DeviceData.addCall("10086", null, 500);
        // Marks a prior successful launch, the same flag a login sets.
        prefs.setPreferenceBooleanValue("first_launch_suceeded_once_key", true);
        start(new Intent(Intent.ACTION_MAIN));
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : started) {
            c.destroy();
        }
        backend.stop();
    }

    private void start(Intent intent) {
        ActivityController<TabHomeActivity> c = Robolectric.buildActivity(TabHomeActivity.class, intent).setup();
        started.add(c);
        home = c.get();
        dialer = ActivityDialer.getInstance();
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        return (T) dialer.findViewById(id);
    }

    private void type(String digits) {
        ViewGroup pad = view(R.id.Dialer);
        for (char digit : digits.toCharArray()) {
            // Keys sit in four rows of three in this string's order, so key / 3 is the row and key
            // % 3 the column. For example, 0 is index 10, which is row 3, column 1. Digits must
            // come from this string.
            int key = "123456789*0#".indexOf(digit);
            ((ViewGroup) pad.getChildAt(key / 3)).getChildAt(key % 3).performClick();
        }
    }

    /** The next activity started, past the permission requests. */
    private Intent next() {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedActivity();
        } while (intent != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()));
        return intent;
    }

    private Intent awaitNext() throws Exception {
        final Intent[] got = new Intent[1];
        TestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                // The one-element array carries the intent out of the anonymous class, and await
                // keeps running the main looper until a start shows.
                return (got[0] = next()) != null;
            }
        });
        return got[0];
    }

    private static Object row(ListView list, int position, String key) {
        return ((Map<?, ?>) list.getAdapter().getItem(position)).get(key);
    }

    private static void tap(ListView list, int position) {
        // The row view is made with the adapter's getView, and the position doubles as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static void ok(Dialog dialog) {
        dialog.findViewById(R.id.btn_dialog_ok).performClick();
    }

    private static RoboMenuItem menu(int id, final int position) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // A plain RoboMenuItem has no menu info, so this one carries an
                // AdapterContextMenuInfo with the given position and no target view.
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
    }

    @Test
    public void keypadTypesShowsMatchingContactsAndEraseClears() throws Exception {
        // 1390 is a prefix of 13900000002 only, so one contact matches. Typing hides home's main
        // bar and shows the call bar.
        type("1390");
        assertEquals("1390", dialer.getAddressNumber());
        assertEquals(View.GONE, home.getMainBarVisibility());
        assertEquals(View.VISIBLE, view(R.id.layout_call).getVisibility());
        final ListView contacts = view(R.id.dial_contactlist);
        TestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return contacts.getAdapter() != null;
            }
        });
        assertEquals(1, contacts.getAdapter().getCount());
        assertEquals("13900000002", row(contacts, 0, "number"));
        view(R.id.add_contact_button).performClick();
        // Add contact passes the typed digits as Insert.PHONE, and switch_dialpad brings the main
        // bar back.
        assertEquals("1390", next().getStringExtra(ContactsContract.Intents.Insert.PHONE));
        view(R.id.switch_dialpad).performClick();
        assertEquals(View.VISIBLE, home.getMainBarVisibility());

        view(R.id.Erase).performClick();
        assertEquals("139", dialer.getAddressNumber());
        // Erase drops one digit and a long press clears them all. With the field empty, the call
        // log shows again in place of the call bar.
        view(R.id.Erase).performLongClick();
        assertEquals("", dialer.getAddressNumber());
        assertEquals(View.VISIBLE, view(R.id.dialoldcalllist).getVisibility());
        assertEquals(View.GONE, view(R.id.layout_call).getVisibility());
    }

    @Test
    public void callLogNewestFirst_aRowDials_itsMenuAddsOnlyANumberWithoutNameAndDeletesEveryEntryOfTheNumber() {
        ListView log = view(R.id.dialoldcalllist);
        // Three rows, newest first: row 0 is the 10086 call from date 2000 and row 1 is the named
        // call. The two 10086 calls stay separate rows.
        assertEquals(3, log.getAdapter().getCount());
        assertEquals("10086", row(log, 0, "item_name"));
        assertEquals("李四", row(log, 1, "item_name"));
        tap(log, 1);
        assertEquals("13900000002", dialer.getAddressNumber());

        // Row 1 has a cached name, so adding it is refused with a toast and nothing starts. Row 0
        // has no name, so it opens contact insert with its number.
        dialer.onContextItemSelected(menu(ActivityDialer.MENU_ITEM_ADD, 1));
        assertEquals(dialer.getString(R.string.text_calllog_menu_add_contact_no), ShadowToast.getTextOfLatestToast());
        assertNull(next());
        dialer.onContextItemSelected(menu(ActivityDialer.MENU_ITEM_ADD, 0));
        assertEquals("10086", next().getStringExtra(ContactsContract.Intents.Insert.PHONE));

        // Deleting row 0 removes both 10086 entries, leaving only 13900000002.
        dialer.onContextItemSelected(menu(ActivityDialer.MENU_ITEM_DELETE_CALL, 0));
        assertEquals(1, log.getAdapter().getCount());
        assertEquals("13900000002", row(log, 0, "item_number"));
    }

    @Test
    public void contactsTabSearchesErasesJumpsByInitialAndATapDials() {
        view(R.id.tv_contacts).performClick();
        EditText search = view(R.id.edit_input_number);
        ListView list = view(R.id.listView);
        // The hint and the list count contacts, so both show three even though contact 3 has two
        // numbers.
        assertEquals("搜索3位联系人", search.getHint().toString());
        assertEquals(3, list.getAdapter().getCount());
        search.setText("李四");
        assertEquals(1, list.getAdapter().getCount());
        view(R.id.search_del).performClick();
        view(R.id.search_del).performClick();
        assertEquals(3, list.getAdapter().getCount());

        View bar = view(R.id.fast_scroller);
        // The bar needs a size before a touch can map to a letter. y 265 of 270 lands on Z, which
        // selects ZHANG SAN at position 2 in the order LI SI, WANG WU, ZHANG SAN.
        bar.layout(0, 0, 20, 270);
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 265, 0));
        TextView letter = view(R.id.v_list);
        assertEquals("Z", letter.getText().toString());
        assertEquals(2, list.getSelectedItemPosition());
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 265, 0));
        // Lifting the finger hides the letter again.
        assertEquals(View.GONE, letter.getVisibility());

        // Position 0 is LI SI, and confirming the net dial dialog starts a call with that number.
        tap(list, 0);
        Dialog dial = ShadowDialog.getLatestDialog();
        assertTrue(dial instanceof DialogDialNet);
        ok(dial);
        assertEquals("13900000002", next().getStringExtra(ConstValues.DATA_CONTACT_NUMBER));
    }

    @Test
    public void phoneBookPicksOneOfAContactsNumbers() {
        ActivityPhoneBook book = Robolectric.buildActivity(ActivityPhoneBook.class).setup().get();
        ListView list = (ListView) book.findViewById(R.id.listView);
        ((EditText) book.findViewById(R.id.edit_input_number)).setText("王");
        assertEquals(1, list.getAdapter().getCount());
        tap(list, 0);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertEquals("13700000033", dialer.getAddressNumber());
        assertTrue(book.isFinishing());
    }

    @Test
    public void callBarRoutes() throws Exception {
        // With nothing typed, the call button starts nothing.
        view(R.id.layout_wap_call).performClick();
        assertNull(next());
        type("10010");
        view(R.id.layout_sms).performClick();
        assertEquals("smsto:10010", next().getDataString());

        // Only 13900000002 reaches ActivityCall, so the field was empty again after the SMS route.
        type("13900000002");
        view(R.id.layout_wap_call).performClick();
        Intent call = next();
        assertEquals(ActivityCall.class.getName(), call.getComponent().getClassName());
        assertEquals("13900000002", call.getStringExtra(ConstValues.DATA_CONTACT_NUMBER));

        type("10086");
        // Without CALL_PHONE, the system button opens the dialer with ACTION_DIAL and the prefix
        // in front. Once the permissions are granted, it calls directly with ACTION_CALL.
        view(R.id.btn_call_sys).performClick();
        Intent dial = next();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + MyConfig.getPrefix() + "10086", dial.getDataString());
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ANSWER_PHONE_CALLS);
        type("10086");
        view(R.id.btn_call_sys).performClick();
        assertEquals(Intent.ACTION_CALL, next().getAction());
    }

    private static TextView callResult(String number) {
        Intent intent = new Intent().putExtra(ConstValues.DATA_CONTACT_NUMBER, number);
        ActivityCall call = Robolectric.buildActivity(ActivityCall.class, intent).setup().get();
        return (TextView) call.findViewById(R.id.tv_call_result);
    }

    @Test
    public void callBackCallShowsTheStandInsAnswer_anEmptyNumberIsToldNotSent() throws Exception {
        // The demo account is signed in before the call. The result text is awaited because it
        // only changes once the server's answer has come back.
        TestSupport.signIn();
        final TextView result = callResult("+8613900000002");
        TestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return result.getText().toString().equals("正在回拨+8613900000002，请注意接听来电");
            }
        });
        // An empty number is refused at once, without waiting.
        assertEquals("号码不能为空！", callResult("").getText().toString());
    }

    @Test
    public void newUserMakesTwoSystemCallsThenGetsTheRechargePrompt() throws Exception {
        // A new user with CALL_PHONE granted: each dial shows DialogDialSystem, and OK starts an
        // ACTION_CALL to get96Number of the number.
        prefs.setPreferenceBooleanValue("PREF_IS_NEW", true);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        for (int i = 1; i <= 2; i++) {
            final int calls = i;
            TabHomeActivity.setNumberToDial("1390000000" + i);
            Dialog dial = ShadowDialog.getLatestDialog();
            assertTrue(dial instanceof DialogDialSystem);
            ok(dial);
            Intent call = awaitNext();
            assertEquals(Intent.ACTION_CALL, call.getAction());
            assertEquals("tel:" + MyConfig.get96Number("1390000000" + i), call.getDataString());
            // After call 1 the count is 1 and PREF_IS_NEW_CALLED is false; after call 2 the count
            // is 2 and the flag is true.
            TestSupport.await(new Callable<Boolean>() {
                public Boolean call() {
                    return String.valueOf(calls).equals(prefs.getPreferenceStringValue("PREF_NEW_CALLED_COUNT"))
                            && prefs.getPreferenceBooleanValue("PREF_IS_NEW_CALLED") == (calls >= 2);
                }
            });
        }
        ListView log = view(R.id.dialoldcalllist);
        // The newest log row is now the second number dialed, ahead of 10086 at date 2000.
        assertEquals("13900000002", row(log, 0, "item_number"));

        // A third dial shows TalvimexDialog2 instead, and its OK switches the host to the
        // ActivityRecharges tab.
        TabHomeActivity.setNumberToDial("10086");
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof TalvimexDialog2);
        ok(prompt);
        assertTrue(home.getCurrentActivity() instanceof ActivityRecharges);
    }

    @Test
    public void dialIntentFollowsTheDialMode() {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:10086")));
        // In the default mode, a tel: URI starts an activity carrying the number as its extra.
        assertEquals("10086", next().getStringExtra(ConstValues.DATA_CONTACT_NUMBER));

        // Mode 3 asks with DialogCallChooser. Its negative button, once the looper runs, calls
        // get96Number of the number.
        prefs.setPreferenceStringValue("pref_choose_dial_system_key", "3");
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:10010")));
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(chooser instanceof DialogCallChooser);
        chooser.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("tel:" + MyConfig.get96Number("10010"), next().getDataString());

        // Mode 4 calls the number as it is, while a sip: URI only fills the dialer and starts
        // nothing.
        prefs.setPreferenceStringValue("pref_choose_dial_system_key", "4");
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:10000")));
        assertEquals("tel:10000", next().getDataString());

        start(new Intent(Intent.ACTION_VIEW, Uri.parse("sip:10001")));
        assertEquals("10001", dialer.getAddressNumber());
        assertNull(next());
    }

    @Test
    public void grantedPhonePermissionGoesOnToTheCall() throws Exception {
        dialer.setContactAddress("13900000002");
        // Request code 2 with CALL_PHONE granted goes on with the call to the address set just
        // before.
        home.onRequestPermissionsResult(2, new String[] { Manifest.permission.CALL_PHONE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals("tel:" + MyConfig.get96Number("13900000002"), awaitNext().getDataString());
    }

    @Test
    public void bannerShowsTheStandInsPicturesAndScrolls() throws Exception {
        final ViewPager pager = view(R.id.banner_viewpager);
        // The pages arrive from the server asynchronously: two pages, two dots, and the first
        // page's image is set once it has loaded.
        TestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return pager.getAdapter() != null && pager.getAdapter().getCount() == 2;
            }
        });
        SmartTabLayout dots = view(R.id.banner_viewpagertab);
        assertEquals(2, ((ViewGroup) dots.getChildAt(0)).getChildCount());
        final ImageView image = (ImageView) ((SectionsPagerAdapter) pager.getAdapter()).getItem(0).getView();
        TestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return image.getDrawable() != null;
            }
        });
        // Each SCROLL_VIEW_PAGE message moves one page forward and wraps from the last page to the
        // first, so 0 goes to 1, then 1 back to 0.
        dialer.mHandler.sendEmptyMessage(ActivityDialer.SCROLL_VIEW_PAGE);
        ShadowLooper.idleMainLooper();
        assertEquals(1, pager.getCurrentItem());
        dialer.mHandler.sendEmptyMessage(ActivityDialer.SCROLL_VIEW_PAGE);
        ShadowLooper.idleMainLooper();
        assertEquals(0, pager.getCurrentItem());
    }

    private void phoneState(String state) {
        // The broadcast carries state and incoming_number extras, and idling the looper lets the
        // receivers run.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra("state", state)
                .putExtra("incoming_number", "02000000000"));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void everyPhoneStateDeletesPrefixedCalls_ringingAfterACallBackStartsTheAnswerModesServiceOnce() {
        prefs.setPreferenceStringValue("pref_choose_dialcallback_answer_key", "1");
        String[] states = { TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK,
                TelephonyManager.EXTRA_STATE_IDLE, null };
        for (String state : states) {
            // Each round adds a get96Number entry. Whatever the state, even null, the log is back
            // to three rows after the broadcast, so such entries are deleted.
            DeviceData.addCall(MyConfig.get96Number("13900000002"), null, 3000);
            phoneState(state);
            assertEquals(3, CallLogManager.getAllCallLog(app).size());
        }
        // The incoming number is saved, and with no call-back placed before, ringing starts no
        // service.
        assertEquals("02000000000", prefs.getPreferenceStringValue("pref_incoming_key"));
        assertNull(shadowOf(app).getNextStartedService());

        Class<?>[] services = { AutoAnswerIntentService.class, AutoAnswerIntentService2.class };
        // Answer modes 1 and 2 map to AutoAnswerIntentService and AutoAnswerIntentService2. After
        // a call-back, the first ringing starts that mode's service and a second ringing starts
        // none.
        for (int mode = 1; mode <= 2; mode++) {
            prefs.setPreferenceStringValue("pref_choose_dialcallback_answer_key", String.valueOf(mode));
            type("13900000002");
            view(R.id.layout_wap_call).performClick();
            phoneState(TelephonyManager.EXTRA_STATE_RINGING);
            assertEquals(services[mode - 1].getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
            phoneState(TelephonyManager.EXTRA_STATE_RINGING);
            assertNull(shadowOf(app).getNextStartedService());
        }
    }
}
