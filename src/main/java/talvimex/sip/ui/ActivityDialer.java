/*
 * Dialer screen that turns a typed number into a call, an SMS or a contact. The address field
 * drives the layout through onInputNumberChanged, which swaps the call log for a contact list
 * filtered off the UI thread. The call paths open ActivityCall, the system dialer or the SMS app;
 * the last two rewrite the number through MyConfig.get96Number on most paths. A server-fed banner
 * pager advances every five seconds: a scheduled executor posts messages to a UI-thread Handler,
 * paused in onPause and on touch and restarted in onPostResume. A phone-state receiver, live from
 * onStart to onStop, clears call logs and may start an auto-answer service after startWapWait arms
 * bAutoAnswer.
 */
package talvimex.sip.ui;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.solreren.hidecall.R;
import cn.solreren.hidecall.models.BannerItem;
import cn.solreren.services.ApiConfig;
import cn.solreren.services.CallApiService;
import cn.solreren.services.DataChangeEvent;
import cn.solreren.services.GsonTools;
import cn.solreren.services.HttpThirdApiResponseCallback;
import cn.solreren.services.LogTools;
import cn.solreren.services.ReturnData;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import talvimex.sip.contacts.ContactsWrapper;
import talvimex.sip.models.MyCallLogInfo;
import talvimex.sip.services.AutoAnswerIntentService;
import talvimex.sip.services.AutoAnswerIntentService2;
import talvimex.sip.ui.utils.AddressAware;
import talvimex.sip.ui.utils.AddressText;
import talvimex.sip.ui.utils.EraseButton;
import talvimex.sip.ui.utils.QuickAlphabeticBar;
import talvimex.sip.utils.CallBackPreferencesWrapper;
import talvimex.sip.utils.CallLogManager;
import talvimex.sip.utils.ConstValues;
import talvimex.sip.utils.MyConfig;
import talvimex.sip.utils.StringTools;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Serves as the click listener for its own buttons, the change listener for the address field, and
 * the item click listener for the contacts-tab list.
 */
public class ActivityDialer extends MyBaseActivity implements View.OnClickListener,
        AddressText.InputNumberChangedListener, AdapterView.OnItemClickListener {
    private static final String TAG = "ActivityDialer";
    /**
     * Bundle key under which the typed address is saved and put back when the activity is
     * recreated.
     */
    private static final String CURRENT_ADDRESS = "talvimex.lr.current-address";
    /**
     * Bundle key carrying mPreventDoubleCallOnRotation, so a recreated activity does not act on
     * its launch intent a second time.
     */
    private static final String PREVENT_DOUBLE_CALL = "prevent_call_on_phone_rotation";
    /**
     * Map keys AsyncGetContacts uses to bind each contact's name and number to the row views of
     * the dial-search list.
     */
    private static final String LIST_ITEM_NAME = "name";
    private static final String LIST_ITEM_NUMBER = "number";
    /**
     * Attached to mAddress in viewInit.
     */
    private EraseButton erase;
    private TextView tv_phone2, tv_phone_area;
    private View layout_callmenu, layout_sms, layout_call_sys, layout_call_free;
    private Button btn_call_free, btn_call_sys;
    /**
     * Set by startWapWait and consumed by the next RINGING broadcast, so one in-app call request
     * can trigger at most one auto-answer service start.
     */
    private boolean bAutoAnswer = false;
    /**
     * Used for the banner request and for the call record sent before a callback call.
     */
    private CallApiService mCallApiService = new CallApiService();

    /**
     * Context menu ids, matched in onContextItemSelected.
     */
    public static final int MENU_ITEM_ADD = 1;

    public static final int MENU_ITEM_DELETE_CALL = 2;

    private AddressText mAddress;

    private ListView callLogList;

    private ListView contactList;

    /**
     * Assigned in onCreate and cleared in onDestroy; getInstance returns null outside that window.
     */
    private static ActivityDialer instance;

    private View vContacts, vCallLogs;

    private TextView tvCallLogs, tvContacts;

    private ImageView iv_calllogs, iv_contacts;

    /**
     * Becomes true once the launch intent's URI has been handled, either in newOutgoingCall or by
     * reading it back from saved state.
     */
    private boolean mPreventDoubleCallOnRotation;

    public static ActivityDialer getInstance() {
        return instance;
    }

    public AddressText getAddress() {
        return mAddress;
    }

    public String getAddressNumber() {
        return mAddress.getText().toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dialer);
        // viewInit must run before the intent check below, because newOutgoingCall writes into the
        // mAddress that viewInit looks up.
        viewInit();

        if (savedInstanceState != null
                && savedInstanceState.getBoolean(PREVENT_DOUBLE_CALL, false))
            mPreventDoubleCallOnRotation = true;
        else
            mPreventDoubleCallOnRotation = false;

        // Skipping this after recreation keeps an already handled tel:, sip: or call: intent from
        // filling the field or dialing again.
        if (mPreventDoubleCallOnRotation == false) {
            checkIfOutgoingCallIntentReceived();
        }
        instance = this;
        // Registration is undone in onDestroy; onEventMainThread receives DataChangeEvent posts
        // while registered.
        EventBus.getDefault().register(this);
        fullWindow(false);

        TabHomeActivity.getInstance().checkPermission();

    }

    @Override
    protected void onPostResume() {
        // Reloads the call log only when it is the visible list, so a contact search in progress
        // is not replaced by the full log.
        if (callLogList.getVisibility() == View.VISIBLE) {
            getAllCallLog();
            callLogList.requestFocus();
        } else {
            contactList.requestFocus();
        }

        // Restarts the banner timer that onPause cancelled.
        updateView();

        super.onPostResume();
    }

    /**
     * Banner auto-advance period in seconds, used both as the first delay and as the repeat
     * interval.
     */
    protected static final long SCROLL_TIME = 5L;

    protected static final int SCROLL_VIEW_PAGE = 111;

    /**
     * Pages shown by the banner pager; rebuilt in setViewPagerAdapter and read by mHandler to find
     * the last index.
     */
    protected final List<Fragment> mFragmentBannerList = new ArrayList<Fragment>();

    /**
     * Created lazily by updateView and shut down only in stopScheduledFuture, which onDestroy
     * calls.
     */
    private ScheduledExecutorService scheduledExecutorService = null;
    private ScheduledFuture scheduledFuture = null;
    protected SectionsPagerAdapter bannerSectionsPagerAdapter;

    /**
     * Created during construction on the UI thread, so page changes run there. Each
     * SCROLL_VIEW_PAGE moves one page forward and wraps: with 3 banners pages go 0, 1, 2, 0; with
     * no banners size minus one is -1, so page 0 is not below it and the pager stays at 0.
     */
    protected final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case SCROLL_VIEW_PAGE:
                    if (bannerViewPager != null) {
                        int currentItem = bannerViewPager.getCurrentItem();
                        int loadingItem = 0;
                        if (currentItem < mFragmentBannerList.size() - 1) {
                            loadingItem = currentItem + 1;
                        } else {
                            loadingItem = 0;
                        }
                        bannerViewPager.setCurrentItem(loadingItem);
                    }
                    break;
            }
        }
    };

    /**
     * Replaces any pending repeating task, so only one tick stream exists at a time. The scheduled
     * task only posts SCROLL_VIEW_PAGE, leaving the page change to mHandler. Synchronized because
     * it shares the executor and future fields with cancelScheduledFuture and stopScheduledFuture.
     */
    protected synchronized void updateView() {
        if (scheduledExecutorService == null) {
            scheduledExecutorService = Executors.newScheduledThreadPool(1);
        } else {
            cancelScheduledFuture();
        }
        try {
            // The Thread object serves only as a Runnable; the executor calls its run on the
            // pool's own worker and it is never started by itself.
            scheduledFuture = scheduledExecutorService.scheduleAtFixedRate(new Thread("updateView") {
                    public void run() {
                            super.run();
                            mHandler.sendEmptyMessage(SCROLL_VIEW_PAGE);
                            }
                    }, SCROLL_TIME, SCROLL_TIME, TimeUnit.SECONDS);
        } catch (RejectedExecutionException e) {
            // A rejected schedule is only logged; no tick runs until the next updateView call
            // succeeds.
            LogTools.debug(getClass(), "ScheduledFuture->RejectedExecutionException:" + e.getMessage());
        }
    }

    /**
     * cancel(true) also interrupts a tick that is running; the executor stays alive so updateView
     * can reuse it.
     */
    protected synchronized void cancelScheduledFuture() {
        if (scheduledFuture != null) {
            scheduledFuture.cancel(true);
            scheduledFuture = null;
        }
    }

    /**
     * Used on destroy; a later updateView would build a fresh single-thread executor.
     */
    protected synchronized void stopScheduledFuture() {
        cancelScheduledFuture();
        if (scheduledExecutorService != null) {
            scheduledExecutorService.shutdown();
            scheduledExecutorService = null;
        }
    }

    /**
     * Pauses auto-scrolling while a finger is down or moving and restarts the full five-second
     * count on any other action such as UP or CANCEL. Returning false lets the pager still handle
     * the swipe.
     */
    protected void initBannerView() {
        bannerViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        cancelScheduledFuture();
                        break;
                    default:
                        updateView();
                        break;
                }
                return false;
            }
        });
    }

    protected void setBannerWidthAndHeight(int width, int height) {
        ViewGroup.LayoutParams layoutParams = bannerViewPager.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        bannerViewPager.setLayoutParams(layoutParams);
    }

    /**
     * A null or empty list leaves the current pages and adapter untouched. Otherwise every item
     * becomes a FragmentServerImage built from its server picture URL, link and the scale type
     * name, and the tab strip is rebound to the new adapter.
     */
    protected void setViewPagerAdapter(List<BannerItem> list, String scaleType) {
        if (list != null && list.size() > 0) {
            mFragmentBannerList.clear();
            for (BannerItem item : list) {
                mFragmentBannerList.add(FragmentServerImage.newInstance(ApiConfig.getServerPicUrl(item.getImg()), item.getLink(), scaleType));
            }
            bannerSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), mFragmentBannerList, null);
            bannerViewPager.setAdapter(bannerSectionsPagerAdapter);
            bannerViewPagerTab.setViewPager(bannerViewPager);
        }
    }

    /**
     * Looks up every view and wires listeners; viewContactInit and the banner setup near the end
     * rely on the views assigned above them.
     */
    @Override
    protected void viewInit() {
        super.viewInit();
        setSwipeBackEnable(false);

        vCallLogs = findViewById(R.id.layout_calllogs);
        vContacts = findViewById(R.id.layout_contacts);
        tvCallLogs = findViewById(R.id.tv_calllogs);
        tvContacts = findViewById(R.id.tv_contacts);
        tvCallLogs.setOnClickListener(this);
        tvContacts.setOnClickListener(this);

        iv_calllogs = findViewById(R.id.iv_calllogs);
        iv_contacts = findViewById(R.id.iv_contacts);

        // address
        mAddress = findViewById(R.id.SipUri);
        erase = findViewById(R.id.Erase);
        // Gives the erase button the field it edits.
        erase.setAddressWidget(mAddress);

        layout_callmenu = findViewById(R.id.layout_callmenu);
        layout_sms = findViewById(R.id.layout_sms);
        layout_call_sys = findViewById(R.id.layout_call_sys);
        layout_call_free = findViewById(R.id.layout_call_free);
        tv_phone2 = findViewById(R.id.tv_phone2);
        tv_phone_area = findViewById(R.id.tv_phone_area);
        btn_call_free = findViewById(R.id.btn_call_free);
        btn_call_sys = findViewById(R.id.btn_call_sys);

        layout_callmenu.setOnClickListener(this);
        layout_sms.setOnClickListener(this);
        layout_call_sys.setOnClickListener(this);
        layout_call_free.setOnClickListener(this);
        btn_call_free.setOnClickListener(this);
        btn_call_sys.setOnClickListener(this);

        // The dial pad view, when the layout has one, is handed the same address field through
        // AddressAware.
        AddressAware aware = (AddressAware) findViewById(R.id.Dialer);
        if (aware != null) {
            aware.setAddressWidget(mAddress);
        }

        // Long-pressing a row opens the menu built in onCreateContextMenu; a tap takes the number
        // text of the row and passes it to TabHomeActivity.
        callLogList = findViewById(R.id.dialoldcalllist);
        registerForContextMenu(callLogList);
        callLogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(
                    android.widget.AdapterView<?> parent,
                    View view,
                    int position,
                    long id) {

                TextView tv = view.findViewById(R.id.call_log_number);
                String number = (String) tv.getText();
                TabHomeActivity.getInstance().setAddressAndGoToDialer(number);
            }
        });
        // Touching either list collapses the number pad and brings back the main tab bar;
        // returning false keeps scrolling and clicks working.
        callLogList.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view,
                                   MotionEvent motionEvent) {
                setNumberpadVisibility(false);
                if (TabHomeActivity.getInstance()
                        .getMainBarVisibility() != View.VISIBLE)
                    TabHomeActivity.getInstance().setMainBarVisibility(true);
                return false;
            }
        });

        contactList = findViewById(R.id.dial_contactlist);
        // Starts hidden; onInputNumberChanged swaps it with the call log once a number is typed.
        contactList.setVisibility(View.GONE);
        contactList.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view,
                                   MotionEvent motionEvent) {
                setNumberpadVisibility(false);
                if (TabHomeActivity.getInstance()
                        .getMainBarVisibility() != View.VISIBLE)
                    TabHomeActivity.getInstance().setMainBarVisibility(true);
                return false;
            }
        });



        // Also handled in onClick, which ignores it while the address is empty.
        findViewById(R.id.layout_wap_call).setOnClickListener(this);

        // The call action bar stays hidden until onInputNumberChanged sees a non-empty number.
        setNumberpadCallVisibility(false);

        // From here on every change of the address text reaches onInputNumberChanged.
        mAddress.setInputNumberChangedListener(this);
        findViewById(R.id.switch_dialpad).setOnClickListener(this);
        findViewById(R.id.add_contact_button).setOnClickListener(this);

        viewContactInit();
        vBanner = findViewById(R.id.layout_banner_id);
        bannerViewPager = findViewById(R.id.banner_viewpager);
        bannerViewPagerTab = findViewById(R.id.banner_viewpagertab);
        initBannerView();
        // The response must be JSON with status 1 and a datas object whose svinfotext field holds
        // a JSON array of BannerItem; any other status leaves the banner as it is.
        mCallApiService.getBanner(new HttpThirdApiResponseCallback() {
            @Override
            public void apiResponse(String requestTag, String result) {
                JsonObject jsonObject = GsonTools.fromJson(result, JsonObject.class);
                Integer status = GsonTools.parseJsonNodeAsInt(jsonObject, "status");
                if (status != null && status.equals(1)) {
                    JsonObject object = GsonTools.parseJsonNodeAsObject(jsonObject, "datas");
                    String promotionNewestInfoList = GsonTools.parseJsonNodeAsString(object, "svinfotext");
                    final List<BannerItem> bannerItemList = GsonTools.fromJson(promotionNewestInfoList, new TypeToken<List<BannerItem>>() {
                    }.getType());

                    // The pager and banner view are updated through runOnUiThread, so they are
                    // touched on the UI thread whatever thread runs the callback.
                    ActivityDialer.this.runOnUiThread(new Runnable() {
                            @Override
                    public void run() {
                            if (bannerItemList != null && bannerItemList.size() > 0) {
                                    setViewPagerAdapter(bannerItemList, ImageView.ScaleType.FIT_CENTER.name());
                                    vBanner.setVisibility(View.VISIBLE);
                                } else {
                                    // A null or empty list hides the banner but keeps its space,
                                    // since INVISIBLE is used rather than GONE.
                                    vBanner.setVisibility(View.INVISIBLE);
                                }
                                }
                        });
                }
            }

            @Override
            public void apiResponse(String requestTag, ReturnData returnData) {

            }
        });
    }

    /**
     * The same two items are offered for every long press; only callLogList is registered for a
     * context menu.
     */
    @Override
    public void onCreateContextMenu(
            ContextMenu menu,
            View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        menu.add(0, MENU_ITEM_ADD, 0, R.string.text_calllog_menu_add_contact);
        menu.add(0, MENU_ITEM_DELETE_CALL, 0, R.string.callLog_delete_entry);

    }

    @Override
    public boolean onContextItemSelected(
            MenuItem item) {
        AdapterView.AdapterContextMenuInfo info;
        try {
            // Menu info of another type returns false so other handlers can take the selection.
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            return false;
        }
        // Rows come from getAllCallLog, so each item is a map keyed by item_name and item_number.
        ListAdapter listadapter = callLogList.getAdapter();
        @SuppressWarnings("unchecked")
        Map<String, String> map = (Map<String, String>) listadapter.getItem(info.position);
        if (map == null)
            return false;
        int menuItem = item.getItemId();
        switch (menuItem) {
            case MENU_ITEM_DELETE_CALL:
                try {
                    // Deletes every call log entry with this number, not only the pressed row,
                    // then rebuilds the list. Any failure is swallowed and the list stays as it
                    // was.
                    CallLogManager.deleteCallLog(this, "number = ?", new String[] { map.get("item_number").toString() });
                    getAllCallLog();
                } catch (Exception e) {

                }
                break;
            case MENU_ITEM_ADD:
                try {
                    String name = map.get("item_name").toString();
                    String num = map.get("item_number").toString();

                    // The add screen opens only when the row's name text contains its number;
                    // otherwise a toast is shown and nothing is added.
                    if (name.contains(num))
                        ContactsWrapper.getInstance().addContact(this, num);
                    else
                        Toast.makeText(this, getString(R.string.text_calllog_menu_add_contact_no), Toast.LENGTH_LONG).show();
                } catch (Exception e) {

                }
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Dispatches by view id all click listeners set in viewInit and viewContactInit.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.btn_add_contact:
                try {
                    // Opens the add-contact flow with an empty number.
                    ContactsWrapper.getInstance().addContact(this, "");
                } catch (Exception e) {

                }
                break;

            case R.id.switch_dialpad:
                switchNumberpad();
                break;
            // The free-call controls hand the typed number to ActivityCall through startWapWait
            // even when it is empty; layout_wap_call does the same only once a number has been
            // typed.
            case R.id.btn_call_free:
            case R.id.layout_call_free:
                layout_callmenu.setVisibility(View.GONE);
                startWapWait();
                break;
            case R.id.layout_wap_call:
                String num = getAddress().getText().toString();
                if (StringTools.isNull(num))
                    break;
                layout_callmenu.setVisibility(View.GONE);
                startWapWait();
                break;
            // With permission the call goes through DialogCallChooser.SystemCall; without it the
            // code falls back to ACTION_DIAL, which opens the system dialer pre-filled and needs
            // no call permission. Both paths use the number as rewritten by MyConfig.get96Number
            // and then clear the field.
            case R.id.btn_call_sys:
            case R.id.layout_call_sys:
                String callNumber = mAddress.getText().toString();
                if (TabHomeActivity.getInstance().checkPermission()) {
                    layout_callmenu.setVisibility(View.GONE);
                    DialogCallChooser.SystemCall(ActivityDialer.this, MyConfig.get96Number(callNumber));
                    mAddress.setText("");
                    break;
                }

                layout_callmenu.setVisibility(View.GONE);
                try {
                    intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + MyConfig.get96Number(callNumber)));
                    startActivity(intent);
                } catch (Exception e) {

                }

                mAddress.setText("");

                break;
            case R.id.layout_sms:
                layout_callmenu.setVisibility(View.GONE);
                String smsNumber = mAddress.getText().toString();
                // Opens an SMS app addressed to the typed number, with an empty body.
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + smsNumber));
                intent.putExtra("sms_body", "");
                startActivity(intent);
                mAddress.setText("");
                break;
            case R.id.add_contact_button:
                // Opens the add-contact flow pre-filled with the typed number; errors are
                // swallowed.
                String contactNumber = mAddress.getText().toString();
                try {
                    ContactsWrapper.getInstance().addContact(this, contactNumber);
                } catch (Exception e) {

                }
                break;
            case R.id.tv_calllogs:
                setTitleBtn(0);
                break;
            case R.id.tv_contacts:
                setTitleBtn(1);
                break;
            // Removes the last character of the contact search field; setTextKeepState keeps the
            // cursor, and the field's TextWatcher then refilters the list.
            case R.id.search_del:
                String phone = search_view.getText().toString();
                if (!StringTools.isNull(phone))
                    search_view.setTextKeepState(phone.substring(0, phone.length() - 1));
                break;
        }
    }

    /**
     * Flag 0 shows the call-log section and 1 the contacts section, colouring the chosen label and
     * showing its indicator image; any other flag changes nothing.
     */
    public void setTitleBtn(int flag) {
        if (flag == 0) { // 通话记录
            tvCallLogs.setTextColor(Color.parseColor("#FFFD726B"));
            tvContacts.setTextColor(Color.parseColor("#FFB8B8B8"));

            vCallLogs.setVisibility(View.VISIBLE);
            iv_calllogs.setVisibility(View.VISIBLE);
            vContacts.setVisibility(View.GONE);
            iv_contacts.setVisibility(View.GONE);

        } else if (flag == 1) { // 通讯录
            tvCallLogs.setTextColor(Color.parseColor("#FFB8B8B8"));
            tvContacts.setTextColor(Color.parseColor("#FFFD726B"));

            vCallLogs.setVisibility(View.GONE);
            iv_calllogs.setVisibility(View.GONE);
            vContacts.setVisibility(View.VISIBLE);
            iv_contacts.setVisibility(View.VISIBLE);

        }
    }

    /**
     * The number is read before the field is cleared, then passed to ActivityCall under
     * ConstValues.DATA_CONTACT_NUMBER.
     */
    public void startWapWait() {
        String number = mAddress.getText().toString();
        Intent intent = new Intent(this, ActivityCall.class);
        Bundle bundle = new Bundle();
        bundle.putString(ConstValues.DATA_CONTACT_NUMBER, number);
        intent.putExtras(bundle);
        startActivity(intent);
        // Arms auto-answer for the next ringing broadcast seen by phoneStateReceiver.
        bAutoAnswer = true;
        mAddress.setText("");
    }

    /**
     * When the stored permission-request flag is false the callback call starts at once; otherwise
     * the tab activity checks phone permission, and a PHONE_PERMISSION event reaching
     * onEventMainThread calls start96CallBack.
     */
    public void start96Call() {
        if (!CallBackPreferencesWrapper.getInstance().getPreferenceBooleanValue("PREF_REQUEST_PERMIDDION_DIAL")) {
            start96CallBack();
        } else {
            TabHomeActivity.getInstance().checkPhonePermission();
        }

    }

    /**
     * An empty number does nothing. The number and current time go to mycallCdr, and the system
     * call is placed only from the String-result callback; the ReturnData callback does nothing.
     */
    public void start96CallBack() {
        final String number = mAddress.getText().toString();
        if (StringTools.isNull(number)) {
            return;
        }
        mCallApiService.mycallCdr(number, System.currentTimeMillis(), new HttpThirdApiResponseCallback() {
            @Override
            public void apiResponse(String requestTag, String result) {

                DialogCallChooser.SystemCall(ActivityDialer.this, MyConfig.get96Number(number));

                // The counter is stored as a string and an unset or non-numeric value counts as 0.
                // After the increment, 2 or more sets PREF_IS_NEW_CALLED: a stored "1" becomes 2
                // and the flag turns true, so chooseDialer then shows the recharge prompt.
                String pref_is_new_called_count = CallBackPreferencesWrapper.getInstance().getPreferenceStringValue("PREF_NEW_CALLED_COUNT");
                int pref_is_new_called_count_num = 0;
                try {
                    pref_is_new_called_count_num = Integer.parseInt(pref_is_new_called_count);
                } catch (Exception e) {
                }
                pref_is_new_called_count_num = pref_is_new_called_count_num + 1;
                CallBackPreferencesWrapper.getInstance().setPreferenceStringValue("PREF_NEW_CALLED_COUNT", "" + pref_is_new_called_count_num);
                if (pref_is_new_called_count_num >= 2) {
                    CallBackPreferencesWrapper.getInstance().setPreferenceBooleanValue("PREF_IS_NEW_CALLED", true);
                } else {
                    CallBackPreferencesWrapper.getInstance().setPreferenceBooleanValue("PREF_IS_NEW_CALLED", false);
                }
            }

            @Override
            public void apiResponse(String requestTag, ReturnData returnData) {

            }
        });

        // The local call-log insert and the clearing of the field run right away, before the
        // request answers; the callback uses its own final copy of the number.
        if (CallBackPreferencesWrapper.getInstance().getPreferenceBooleanValue("integrate_with_native_calllogs")) {
            MyCallLogInfo myCallLogInfo = new MyCallLogInfo(MyApplication.getContext());
            myCallLogInfo.setNumber(number);
            myCallLogInfo.setType(CallLog.Calls.OUTGOING_TYPE);
            myCallLogInfo.insertCallLog(true);
        }
        mAddress.setText("");
    }

    @Override
    protected void onStart() {
        // Listens for phone-state and outgoing-call broadcasts at the highest priority allowed;
        // registered here and unregistered in onStop, so it is active only while the screen is
        // started.
        IntentFilter localIntentFilter = new IntentFilter("android.intent.action.PHONE_STATE");
        localIntentFilter.addAction("android.intent.action.NEW_OUTGOING_CALL");
        localIntentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        registerReceiver(phoneStateReceiver, localIntentFilter);
        super.onStart();
    }

    @Override
    public void onPause() {
        // Hides the alphabet bar's letter popup and stops banner ticks while the screen is not in
        // the foreground; the executor itself lives on until onDestroy.
        hideAlphaIndex();
        cancelScheduledFuture();
        super.onPause();
    }

    @Override
    protected void onStop() {
        unregisterReceiver(phoneStateReceiver);
        super.onStop();

    }

    /**
     * A launch intent with no URI is ignored. Otherwise it is marked ACTION_CALL when its
     * scheme-specific part exists, handled by newOutgoingCall, and its data is cleared so it is
     * not handled twice.
     */
    private void checkIfOutgoingCallIntentReceived() {
        Intent intent = getIntent();
        if (intent.getData() == null)
            return;
        if (intent.getData().getSchemeSpecificPart() != null)
            intent.setAction(Intent.ACTION_CALL);
        newOutgoingCall(intent);
        intent.setData(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The flag saved here is read back in onCreate, while the address is restored in
        // onRestoreInstanceState.
        outState.putCharSequence(CURRENT_ADDRESS, mAddress.getText());
        outState.putBoolean(PREVENT_DOUBLE_CALL, mPreventDoubleCallOnRotation);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        CharSequence saved = savedInstanceState.getCharSequence(CURRENT_ADDRESS);
        // Restores the text saved by onSaveInstanceState; it runs after onCreate, so it replaces
        // whatever the field held then.
        if (saved != null && mAddress != null) {
            mAddress.setText(saved);
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes onCreate: clears the static instance, leaves the event bus and shuts down the
        // banner executor.
        instance = null;
        EventBus.getDefault().unregister(this);
        stopScheduledFuture();
        super.onDestroy();
    }

    /**
     * Schemes starting with call or sip only fill the address field; tel fills it and routes it at
     * once through chooseSystemDialer; any other scheme shows a toast and still fills the field.
     * Every branch clears the intent's data and sets mPreventDoubleCallOnRotation. For example a
     * tel URI whose part is 123 puts 123 in the field, then chooseSystemDialer acts on it.
     */
    public void newOutgoingCall(Intent intent) {
        String scheme = intent.getData().getScheme();
        if (scheme.startsWith("call") || scheme.startsWith("sip")) {
            String data = intent.getData().getSchemeSpecificPart();
            mAddress.setText(data);
        } else if (scheme.startsWith("tel")) {
            String data = intent.getData().getSchemeSpecificPart();
            mAddress.setText(data);
            chooseSystemDialer();
            intent.setData(null);
            mPreventDoubleCallOnRotation = true;
            setIntent(intent);
            return;
        } else {
            Toast.makeText(this, "Unknown scheme: ", Toast.LENGTH_SHORT).show();
            mAddress.setText(intent.getData().getSchemeSpecificPart());
        }
        intent.setData(null);
        mPreventDoubleCallOnRotation = true;
        setIntent(intent);
    }

    /**
     * Two stored flags choose the outcome. PREF_IS_NEW true with PREF_IS_NEW_CALLED false shows
     * DialogDialSystem, whose OK starts the callback call once phone permission is confirmed. Both
     * true shows a prompt whose OK clears the field and opens the recharge tab. PREF_IS_NEW false
     * shows DialogDialNet, whose OK goes to ActivityCall.
     */
    public void chooseDialer() {
        TabHomeActivity.getInstance().selectDialerTab();
        final String number = mAddress.getText().toString();
        if (CallBackPreferencesWrapper.getInstance().getPreferenceBooleanValue("PREF_IS_NEW")) {
            if (!CallBackPreferencesWrapper.getInstance().getPreferenceBooleanValue("PREF_IS_NEW_CALLED")) {
                new DialogDialSystem(ActivityDialer.this, number, new DialogDialSystem.TalvimexDialogListener() {

                    @Override
                    public void onOkClick() {
                        if (TabHomeActivity.getInstance().checkPhonePermission()) {
                            start96Call();
                        }
                    }

                    @Override
                    public void onCancelClick() {

                    }
                }).show();
            } else {
                new TalvimexDialog2(ActivityDialer.this, new TalvimexDialog2.TalvimexDialogListener() {

                    @Override
                    public void onOkClick() {
                        mAddress.setText("");
                        TabHomeActivity.getInstance().selectRechargesTab();
                    }

                    @Override
                    public void onCancelClick() {

                    }
                }, "提示", "请充值后使用！",
                        true, false).show();
            }
        } else {
            new DialogDialNet(ActivityDialer.this, number, new DialogDialNet.TalvimexDialogListener() {

                @Override
                public void onOkClick() {
                    startWapWait();
                }

                @Override
                public void onCancelClick() {

                }
            }).show();
        }
    }

    /**
     * Preference value 1 goes to ActivityCall, 3 opens the call chooser dialog, 4 decides by
     * network type, and any other value falls back to ActivityCall.
     */
    public void chooseSystemDialer() {
        TabHomeActivity.getInstance().selectDialerTab();
        if (CallBackPreferencesWrapper.getInstance().getPreferenceStringValue("pref_choose_dial_system_key").equals("1")) {
            startWapWait();
        } else if (CallBackPreferencesWrapper.getInstance().getPreferenceStringValue("pref_choose_dial_system_key").equals("3")) {
            new DialogCallChooser(this).show();
        } else if (CallBackPreferencesWrapper.getInstance().getPreferenceStringValue("pref_choose_dial_system_key").equals("4")) {
            if (CallBackPreferencesWrapper.getInstance() != null) {
                int netWorkType = CallBackPreferencesWrapper.getInstance().getNetWorkType();
                // Under mode 4, GPRS, EDGE and EVDO_0 go to ActivityCall, UNKNOWN places a system
                // call with the raw typed number, without get96Number, and every other network
                // type does nothing.
                switch (netWorkType) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        startWapWait();
                        break;
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                        DialogCallChooser.SystemCall(this, mAddress.getText().toString());
                        break;
                    default:
                        break;
                }
            }
        } else {
            startWapWait();
        }
    }

    public void setContactAddress(String num) {
        mAddress.setText(num);
    }

    /**
     * Adjusts only the main tab bar. With the dial pad gone, an empty address hides the call bar
     * and shows the main bar, while a non-empty one hides the main bar; with the dial pad shown,
     * the main bar is shown.
     */
    public void switchNumberpad() {
        if (findViewById(R.id.Dialer).getVisibility() == View.GONE) {
            if (StringTools.isNull(mAddress.getText().toString())) {
                setNumberpadCallVisibility(false);
                if (TabHomeActivity.getInstance().getMainBarVisibility() != View.VISIBLE)
                    TabHomeActivity.getInstance().setMainBarVisibility(true);
            } else if (TabHomeActivity.getInstance().getMainBarVisibility() != View.GONE)
                TabHomeActivity.getInstance().setMainBarVisibility(false);
        } else {
            if (TabHomeActivity.getInstance().getMainBarVisibility() != View.VISIBLE)
                TabHomeActivity.getInstance().setMainBarVisibility(true);
        }
    }

    public void setNumberpadVisibility(boolean visible) {
    }

    public void setNumberpadCallVisibility(boolean visible) {
        // Shows or hides the call action bar under the dial pad.
        if (visible)
            findViewById(R.id.layout_call).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.layout_call).setVisibility(View.GONE);
    }

    /**
     * Moves the cursor to the end of a non-empty address; an empty one is left alone.
     */
    public void setAddressCursorIndex() {
        String num = mAddress.getText().toString();
        if (!StringTools.isNull(num))
            mAddress.setSelection(num.length());
    }

    /**
     * Empty input restores the idle layout: reloaded call log, 18sp text, main bar shown and call
     * bar hidden. Any other input shows the filtered contact list with 28sp text, hides the main
     * bar and shows the call bar.
     */
    @Override
    public void onInputNumberChanged(String num) {
        // Closes any system keyboard attached to the address field's window each time the number
        // changes.
        hideSoftPad();

        if (StringTools.isNull(num)) {
            getAllCallLog();
            callLogList.setVisibility(View.VISIBLE);
            contactList.setVisibility(View.GONE);
            mAddress.setTextSize(18f);
            TabHomeActivity.getInstance().setMainBarVisibility(true);
            setNumberpadCallVisibility(false);
        } else {
            mAddress.setTextSize(28f);
            // Filtering runs in AsyncGetContacts, which replaces the contact list adapter when the
            // query returns.
            searchContact(num);

            callLogList.setVisibility(View.GONE);
            contactList.setVisibility(View.VISIBLE);
            setNumberpadVisibility(true);
            TabHomeActivity.getInstance().setMainBarVisibility(false);
            setNumberpadCallVisibility(true);
        }
    }

    /**
     * Builds a new adapter from a fresh query on each call; rows bind item_name and item_number,
     * the same keys onContextItemSelected reads back.
     */
    private void getAllCallLog() {
        callLogList.setAdapter(new SimpleAdapter(this, CallLogManager.getAllCallLog(this), R.layout.calllog_list_item,
                new String[] { "item_name", "item_number" }, new int[] { R.id.call_log_name, R.id.call_log_number }));
    }

    private void searchContact(String filter) {
        new AsyncGetContacts().execute(filter);
    }

    private void hideSoftPad() {
        InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        m.hideSoftInputFromWindow(mAddress.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);

    }

    /**
     * The contacts-tab list, separate from contactList, which holds dial-search results.
     */
    private ListView personList; // 列表
    private QuickAlphabeticBar alpha; // 字母索引
    private EditText search_view;
    /**
     * The adapter most recently installed on personList by setAdapter.
     */
    private BaseAdapter adapter;

    /**
     * Sets up the contacts tab: search filtering, the alphabet index and an initial full list. The
     * hint shows the contact count, zero included; if the first query throws, the list stays empty
     * and the hint is not set.
     */
    protected void viewContactInit() {
        super.viewInit();
        showBackButton();


        personList = findViewById(R.id.listView);
        // 获得字母索引对象
        alpha = findViewById(R.id.fast_scroller);
        search_view = findViewById(R.id.edit_input_number);
        // An empty filter shows all contacts. An empty result empties the list.
        search_view.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    // Each edit reruns the query on the UI thread and installs a new adapter,
                    // which also rebinds the alphabet bar; errors are swallowed, leaving the
                    // previous list.
                    String name = search_view.getText().toString();
                    List<ContentValues> maps;
                    if (StringTools.isNull(name)) {
                        maps = ContactsWrapper.getInstance().getAllContactsList(ActivityDialer.this);
                    } else {
                        maps = ContactsWrapper.getInstance().getContactsList(ActivityDialer.this, name);
                    }
                    setAdapter(maps);
                    personList.setOnItemClickListener(ActivityDialer.this);

                } catch (Exception e) {
                }
            }
        });

        findViewById(R.id.search_del).setOnClickListener(this);
        findViewById(R.id.btn_add_contact).setOnClickListener(this);

        // Unlike the watcher, an empty first result installs no adapter, so the list has none
        // until the search text changes.
        try {
            List<ContentValues> maps = ContactsWrapper.getInstance().getAllContactsList(ActivityDialer.this);
            if (maps.size() > 0) {
                setAdapter(maps);
                personList.setOnItemClickListener(ActivityDialer.this);
                search_view.setHint(getString(R.string.contacts_num, maps.size() + ""));
            } else {
                search_view.setHint(getString(R.string.contacts_num, maps.size() + ""));
            }
        } catch (Exception e) {
        }


    }

    /**
     * Does nothing before viewContactInit assigns alpha.
     */
    public void hideAlphaIndex() {
        if (alpha != null)
            alpha.setDialogTextVisible(false);
    }

    /**
     * ContactsAdapter is given the alphabet bar and search field; the bar is then reinitialised
     * against R.id.v_list and attached to the list, so every call rebinds it to the new adapter.
     */
    private void setAdapter(List<ContentValues> list) {
        adapter = new ContactsAdapter(this, list, alpha, search_view);
        personList.setAdapter(adapter);
        alpha.init(findViewById(R.id.v_list));
        alpha.setListView(personList);
        alpha.setVisibility(View.VISIBLE);
    }

    /**
     * The row's ViewHolder supplies the contact id and number. With no number shown, one is looked
     * up from the contact id and sent to the dialer; with a number, it becomes the number to dial,
     * except that a row named with the fixed label 客服 sets the fixed number 10086 instead.
     */
    @Override
    public void onItemClick(
            AdapterView<?> parent,
            View view,
            int position,
            long id) {

        ContactsAdapter.ViewHolder holder = (ContactsAdapter.ViewHolder) view.getTag();
        String contactId = holder.contactId;
        String number = holder.number.getText().toString();
        if (StringTools.isNull(number)) {
            try {
                ContactsWrapper.getInstance().treatContactPickerPositiveResult(view.getContext(), contactId, new ContactsWrapper.OnPhoneNumberSelected() {
                    @Override
                    public void onTrigger(String number) {
                        TabHomeActivity.getInstance().setAddressAndGoToDialer(number);
                    }
                });
            } catch (Exception e) {

            }
        } else {
            if (holder.name.getText().toString().equals("客服")) {
                TabHomeActivity.setNumberToDial("10086");
            } else{
                TabHomeActivity.setNumberToDial(number);
            }
        }

    }

    protected ViewPager bannerViewPager;
    protected SmartTabLayout bannerViewPagerTab;
    private View vBanner;

    /**
     * Runs the contact query off the UI thread; an exception yields an empty list, which then
     * empties the dial-search list.
     */
    class AsyncGetContacts extends AsyncTask<String, String, List<ContentValues>> {

        @Override
        protected List<ContentValues> doInBackground(String... args) {
            List<ContentValues> maps = new ArrayList<ContentValues>();
            try {
                String filter = args[0];
                maps = ContactsWrapper.getInstance().getContactsList(ActivityDialer.this, filter);

            } catch (Exception e) {
            }

            return maps;
        }

        @Override
        protected void onPostExecute(List<ContentValues> list) {
            super.onPostExecute(list);
            // Each ContentValues row becomes a map under LIST_ITEM_NAME and LIST_ITEM_NUMBER, so
            // MySimpleAdapter binds them to friend_name and friend_number.
            final List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
            for (
                    ContentValues contentValues
                    : list)

            {
                Map<String, Object> listItem = new HashMap<String, Object>();
                String name = contentValues.getAsString("name");
                String number = contentValues.getAsString("number");
                listItem.put(LIST_ITEM_NAME, name);
                listItem.put(LIST_ITEM_NUMBER, number);
                listItems.add(listItem);
            }

            // 给ListItem布置数据
            String[] from = new String[] { LIST_ITEM_NAME, LIST_ITEM_NUMBER };
            int[] to = new int[] { R.id.friend_name, R.id.friend_number };
            MySimpleAdapter adapter =
                    new MySimpleAdapter(ActivityDialer.this, listItems, R.layout.contacts_list_item3, from, to);
            contactList.setAdapter(adapter);

        }

    }

    /**
     * Null events are ignored, and only an event named PHONE_PERMISSION acts. The work is posted
     * to mHandler, so start96CallBack runs on the UI thread, where it reads mAddress; the Thread
     * is used only as a Runnable.
     */
    @Subscribe
    public void onEventMainThread(final DataChangeEvent event) {
        if (event != null) {
            mHandler.post(new Thread() {
                public void run() {
                            super.run();
                    String tag = event.getDataName();
                    if ("PHONE_PERMISSION".equals(tag)) {
                        start96CallBack();
                    }
                }
            });
        }
    }

    /**
     * Every phone-state change, and any broadcast without a state extra such as NEW_OUTGOING_CALL,
     * runs CallLogManager.deleteWapCallLogs. RINGING also stores the incoming number and, when
     * startWapWait armed bAutoAnswer, may start an auto-answer service. Exceptions are swallowed.
     */
    private BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String str = intent.getStringExtra("state");

            try {

                if (StringTools.isNull(str)) {
                    CallLogManager.deleteWapCallLogs(context);
                } else if (str.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {
                    String number = intent.getStringExtra("incoming_number");
                    // Keeps the ringing caller's number under pref_incoming_key.
                    CallBackPreferencesWrapper.getInstance().setPreferenceStringValue("pref_incoming_key", number);
                    String answerMode = CallBackPreferencesWrapper.getInstance().getPreferenceStringValue("pref_choose_dialcallback_answer_key");
                    // The flag is cleared before the mode is checked, so one armed call starts at
                    // most one service: AutoAnswerIntentService for mode 1,
                    // AutoAnswerIntentService2 for mode 2, none for any other value.
                    if (bAutoAnswer) {
                        bAutoAnswer = false;
                        if (answerMode.equals("1")) {
                            context.startService(new Intent(context, AutoAnswerIntentService.class));
                        } else if (answerMode.equals("2")) {
                            context.startService(new Intent(context, AutoAnswerIntentService2.class));
                        }
                    }
                    CallLogManager.deleteWapCallLogs(context);
                } else if (str.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                    CallLogManager.deleteWapCallLogs(context);
                } else if (str.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE)) {
                    CallLogManager.deleteWapCallLogs(context);
                }
            } catch (Exception e) {

            }
        }
    };

    /**
     * Gives every row a click handler that reads the row's number text and sends it to the dialer
     * through TabHomeActivity.
     */
    class MySimpleAdapter extends SimpleAdapter {

        public MySimpleAdapter(
                Context context,
                List<? extends Map<String, ?>> data,
                int resource,
                String[] from,
                int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View view = super.getView(position, convertView, parent);
            // A recycled row gets a fresh listener bound to that same view, so the number is read
            // from the row's current content at click time.
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    TextView tv = view
                            .findViewById(R.id.friend_number);
                    String number = tv.getText().toString();
                    TabHomeActivity.getInstance().setAddressAndGoToDialer(number);
                }
            });
            return view;
        }

    }
}
