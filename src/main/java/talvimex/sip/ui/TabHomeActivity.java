/*
 * Home screen built on TabActivity. onCreate registers the dialer, recharges and more tabs in the
 * same order as TAB_BUTTONS, so a button's index in that array is its tab index. selectDialerTab
 * and selectRechargesTab rely on this with 0 and 1. The static instance lets other screens switch
 * tabs and reach the dialer. Login is started for result while the first-launch flag is unset, and
 * a refused login closes this screen. The permission helpers request whatever is missing, and only
 * a granted phone permission is reported back through EventBus.
 */
package talvimex.sip.ui;

import android.Manifest;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TabHost;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

import cn.solreren.hidecall.R;
import cn.solreren.services.DataChangeEvent;
import talvimex.sip.utils.CallBackPreferencesWrapper;

/** The start: the dialer, recharges and more tabs with the bottom main bar that selects them. */
public class TabHomeActivity extends TabActivity implements View.OnClickListener {
    /**
     * Package-visible so other screens can start login through this activity, and a refused login
     * then finishes it too.
     */
    static final int REQUEST_LOGIN = 101;
    private static final int REQUEST_PERMISSIONS = 1;
    private static final int REQUEST_PHONE_PERMISSION = 2;
    private static final int[] TAB_BUTTONS = {R.id.btn_tab_dialer, R.id.btn_tab_recharges, R.id.btn_tab_more};
    /**
     * Null before onCreate and after this activity is destroyed; setNumberToDial relies on it
     * being set.
     */
    private static TabHomeActivity instance;
    private TabHost tabHost;
    private View mainBar;

    public static TabHomeActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so getInstance already returns this activity while
        // onCreate creates the tab activities.
        instance = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_home);
        mainBar = findViewById(R.id.main_bar);
        for (int id : TAB_BUTTONS) {
            findViewById(id).setOnClickListener(this);
        }
        findViewById(R.id.btn_tab_contacts).setOnClickListener(this);

        tabHost = getTabHost();
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Keeps the button highlight in step with the current tab however the switch
                // happened, whether by click, selectDialerTab or selectRechargesTab.
                for (int i = 0; i < TAB_BUTTONS.length; i++) {
                    findViewById(TAB_BUTTONS[i]).setSelected(i == tabHost.getCurrentTab());
                }
            }
        });
        // The launching tel:/sip: data goes to the dialer, which reads it in onCreate.
        Intent dialer = new Intent(this, ActivityDialer.class).setData(getIntent().getData());
        addTab("dialer", dialer);
        addTab("recharges", new Intent(this, ActivityRecharges.class));
        addTab("more", new Intent(this, ActivityMoreSettings.class));
        findViewById(TAB_BUTTONS[0]).setSelected(true);

        // ActivityUnregister clears this flag after a successful unregister, so login is shown
        // again on the next start.
        if (!CallBackPreferencesWrapper.getInstance().getPreferenceBooleanValue("first_launch_suceeded_once_key")) {
            startActivityForResult(new Intent(this, ActivityLogin.class), REQUEST_LOGIN);
        }
    }

    /** A tel:/sip: link sent to the running app (singleTask) goes to the dialer tab as a launch would. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent without data, such as a plain relaunch, leaves the current tab unchanged.
        if (intent.getData() != null) {
            selectDialerTab();
            // The dialer tab is selected first, so it is on screen when it receives the number.
            ActivityDialer.getInstance().newOutgoingCall(intent);
        }
    }

    private void addTab(String tag, Intent intent) {
        tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(tag).setContent(intent));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the field only while it still points at this activity, so a newer instance
        // created before this one is destroyed keeps its reference.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public void onClick(View v) {
        // The contacts button opens a separate screen, not a tab, and is not part of TAB_BUTTONS.
        if (v.getId() == R.id.btn_tab_contacts) {
            startActivity(new Intent(this, ActivityPhoneBook.class));
            return;
        }
        for (int i = 0; i < TAB_BUTTONS.length; i++) {
            if (TAB_BUTTONS[i] == v.getId()) {
                tabHost.setCurrentTab(i);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, a back press included, closes the home screen.
        if (requestCode == REQUEST_LOGIN && resultCode != RESULT_OK) {
            finish();
        }
    }

    /** True when the call, contacts, call-log and phone-state permissions are all granted, else asks for the missing ones. */
    public boolean checkPermission() {
        String[] permissions = {Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ANSWER_PHONE_CALLS};
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        // Only the missing permissions are requested. The answer to this request code posts no
        // event, so callers get false and must check again later.
        ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_PERMISSIONS);
        return false;
    }

    /** True when CALL_PHONE is granted, else asks for it; a grant posts the PHONE_PERMISSION event. */
    public boolean checkPhonePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, REQUEST_PHONE_PERMISSION);
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is read, since this request asks for CALL_PHONE alone.
        if (requestCode == REQUEST_PHONE_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            EventBus.getDefault().post(new DataChangeEvent("PHONE_PERMISSION"));
        }
    }

    public void selectDialerTab() {
        tabHost.setCurrentTab(0);
    }

    public void selectRechargesTab() {
        tabHost.setCurrentTab(1);
    }

    public int getMainBarVisibility() {
        // Returns View.VISIBLE or View.GONE as last set by setMainBarVisibility, or else the
        // layout's initial value.
        return mainBar.getVisibility();
    }

    public void setMainBarVisibility(boolean visible) {
        mainBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setAddressAndGoToDialer(String number) {
        selectDialerTab();
        // Switches to the dialer tab before handing it the number.
        ActivityDialer.getInstance().setContactAddress(number);
        ActivityDialer.getInstance().setAddressCursorIndex();
    }

    /** Sets the number on the dialer tab and lets the dialer choose how to call it. */
    public static void setNumberToDial(String number) {
        // Uses instance directly, so the home activity must already exist when this is called.
        instance.setAddressAndGoToDialer(number);
        ActivityDialer.getInstance().chooseDialer();
    }
}
