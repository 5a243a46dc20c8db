/*
 * Drives a signed-in user through the More tab under Robolectric and through every screen it
 * opens, against a backend started fresh for each test. It checks what each screen shows and which
 * activity, dialog or saved preference each tap produces. Some tests repoint pref_server_url at a
 * local HttpServer that gives one fixed body, so the app reads that answer instead. The helpers
 * find views on an activity, dialog or view, and take the next started intent from the application
 * shadow.
 */
package talvimex.sip.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Scanner;

import cn.solreren.hidecall.R;
import stubs.backend.BackendServer;
import talvimex.sip.services.UpdateService;
import talvimex.sip.testing.DeviceData;
import talvimex.sip.testing.TestSupport;
import talvimex.sip.utils.CallBackPreferencesWrapper;
import talvimex.sip.utils.MyConfig;

/** The More tab and what it opens, against the backend stand-in, logged in. */
@RunWith(RobolectricTestRunner.class)
public class MoreSettingsTest {
    /**
     * Written as the username in setUp, then read back from the user line and from the customer
     * query parameter, and used as the userid of the order the balance test creates.
     */
    private static final String PHONE = "13800138000";
    private final CallBackPreferencesWrapper prefs = CallBackPreferencesWrapper.getInstance();
    private BackendServer backend;
    private HttpServer fake;
    /**
     * Volatile because the HttpServer handler thread reads it while the test thread replaces it in
     * fakeServer, so one running server can give a different body each time it is called.
     */
    private volatile String fakeAnswer;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.startBackend();
        TestSupport.signIn();
        prefs.setUsername(PHONE);
        // The key is written exactly as the app spells it; a corrected spelling would create a
        // separate preference that the app never reads.
        prefs.setPreferenceBooleanValue("first_launch_suceeded_once_key", true);
    }

    @After
    public void tearDown() {
        backend.stop();
        // fake stays null unless the test called fakeServer, so only those tests have a second
        // server to stop.
        if (fake != null) {
            fake.stop(0);
        }
    }

    private String get(String path) throws IOException {
        // Calls the backend directly, outside the app, and returns the whole response body as a
        // string.
        return read(new URL(backend.getUrl() + path).openStream());
    }

    private static String read(InputStream in) {
        // The \A delimiter makes the whole stream one token. next() throws NoSuchElementException
        // on an empty stream.
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    /** Points the app at a server answering every call with this text. */
    private void fakeServer(String answer) throws IOException {
        fakeAnswer = answer;
        // The server is created once per test and then reused. Later calls only swap fakeAnswer,
        // so the port and the saved URL stay the same.
        if (fake == null) {
            // Port 0 lets the system pick a free port. A backlog of 0 means the default backlog.
            fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            fake.createContext("/", ex -> {
                byte[] b = fakeAnswer.getBytes("UTF-8");
                // For this server a length of 0 would mean a chunked body, so an empty answer
                // sends -1, meaning no body. For example "" gives -1, and the empty balance case
                // depends on this.
                ex.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
                ex.getResponseBody().write(b);
                ex.close();
            });
            fake.start();
        }
        // Written on every call, so the app uses the fixed-answer server from here until the test
        // ends.
        prefs.setPreferenceStringValue("pref_server_url", "http://127.0.0.1:" + fake.getAddress().getPort());
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start, resume and visible before returning
        // it.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static View view(Object screen, int id) {
        // Anything that is not an Activity or a Dialog is cast to View. Any other type throws
        // ClassCastException.
        return screen instanceof Activity ? ((Activity) screen).findViewById(id)
                : screen instanceof Dialog ? ((Dialog) screen).findViewById(id) : ((View) screen).findViewById(id);
    }

    private static String text(Object screen, int id) {
        return ((TextView) view(screen, id)).getText().toString();
    }

    private static void awaitChange(Activity a, int id, String from) throws Exception {
        // Polls only until the text leaves its loading placeholder. The caller then asserts the
        // new value.
        TestSupport.await(() -> !text(a, id).equals(from));
    }

    /** The next started activity after a click; permission requests skipped. */
    private static Intent click(Activity a, int id) {
        a.findViewById(id).performClick();
        return next();
    }

    private static Intent next() {
        Intent intent;
        do {
            intent = shadowOf(getApplication()).getNextStartedActivity();
        } while (intent != null && String.valueOf(intent.getAction()).endsWith("REQUEST_PERMISSIONS"));
        return intent;
    }

    private static Dialog dialogOf(Activity a, int id) {
        a.findViewById(id).performClick();
        // Takes the latest dialog to be the one this click opened. If the click shows no dialog,
        // an earlier dialog is returned.
        return ShadowDialog.getLatestDialog();
    }

    private static ListView list(Dialog d) {
        // A list dialog is read as the first child of its content view, cast to ListView.
        return (ListView) ((ViewGroup) view(d, android.R.id.content)).getChildAt(0);
    }

    private static void dial(Activity more, int group, String tag) {
        Dialog d = dialogOf(more, R.id.layout_dial_setting);
        ((RadioButton) view(d, group).findViewWithTag(tag)).setChecked(true);
        view(d, R.id.btn_ok).performClick();
    }

    private static PermissionRequest webRequest(String origin, StringBuilder answers) {
        // grant and deny append a word to answers, so the test can read the order of the page's
        // decisions from one string.
        return new PermissionRequest() {
            public Uri getOrigin() {
                return Uri.parse(origin);
            }

            public String[] getResources() {
                return new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE};
            }

            public void grant(String[] resources) {
                answers.append(" grant");
            }

            public void deny() {
                answers.append(" deny");
            }
        };
    }

    private static ActivityNews article(Intent intent) throws Exception {
        ActivityNews news = open(ActivityNews.class, intent);
        // Waits for the content to leave its loading text, whether the article loaded or failed.
        awaitChange(news, R.id.tv_news_content, "正在加载...");
        return news;
    }

    @Test
    public void showsUserAndLatestNotice_noticeNewsAndHelpOpenTheirArticles() throws Exception {
        ActivityMoreSettings more = open(ActivityMoreSettings.class, null);
        assertEquals(PHONE, text(more, R.id.tv_user_id));
        awaitChange(more, R.id.tv_news, "正在获取公告...");
        assertEquals("新用户注册即送5元话费", text(more, R.id.tv_news));

        ActivityNews news = article(click(more, R.id.tv_news));
        assertEquals("新用户注册即送5元话费", text(news, R.id.tv_news_title));
        assertTrue(text(news, R.id.tv_news_content).startsWith("即日起注册的新用户可获赠5元通话费"));
        // The layout_news entry starts ActivityNews with data.id set to "2".
        assertEquals("2", click(more, R.id.layout_news).getStringExtra("data.id"));
        assertEquals("帮助中心", text(article(click(more, R.id.layout_help)), R.id.tv_news_title));
    }

    @Test
    public void noticeWithoutTitleShowsNoMessage_failedArticleIsTold() throws Exception {
        // datas has no title, so the notice line falls back to its empty-message text. The intent
        // still carries id 9.
        fakeServer("{\"status\":1,\"datas\":{\"id\":\"9\",\"content\":\"正文\"}}");
        ActivityMoreSettings more = open(ActivityMoreSettings.class, null);
        awaitChange(more, R.id.tv_news, "正在获取公告...");
        assertEquals("暂无消息", text(more, R.id.tv_news));
        Intent notice = click(more, R.id.tv_news);
        assertEquals("9", notice.getStringExtra("data.id"));

        // The server now answers status -1. Reopening the saved notice intent shows the no-content
        // text in the article body.
        fakeServer("{\"status\":-1,\"msg\":\"内容不存在\"}");
        assertEquals("暂无内容", text(article(notice), R.id.tv_news_content));
    }

    @Test
    public void aboutOpensChatWithTheUser_pagePermissionsAskTheUser_privacyTheBundledPage_marketLinksTheStore() throws Exception {
        ActivityMoreSettings more = open(ActivityMoreSettings.class, null);
        WebView chat = (WebView) view(open(ActivityNewKeFu.class, click(more, R.id.layout_about)), R.id.web_view);
        Uri url = Uri.parse(shadowOf(chat).getLastLoadedUrl());
        // The chat page URL carries the channel id and a customer parameter holding the phone
        // number and a callback entry.
        assertEquals("YOUR_CHANNEL_ID", url.getQueryParameter("channelId"));
        String customer = url.getQueryParameter("customer");
        assertTrue(customer, customer.contains("\"用户名\":\"" + PHONE + "\"") && customer.contains("回拨电话"));

        StringBuilder answers = new StringBuilder();
        WebChromeClient page = shadowOf(chat).getWebChromeClient();
        // The geolocation prompt answers nothing until a dialog button is pressed. Cancel then
        // reports allow as false.
        page.onGeolocationPermissionsShowPrompt("https://a.cn/", (origin, allow, retain) -> answers.append(allow));
        assertEquals("", answers.toString());
        view(ShadowDialog.getLatestDialog(), R.id.btn_dialog_cancel).performClick();
        // The http origin is denied at once, with no dialog. The https request waits for a dialog,
        // and its OK button grants it, so answers grows from "false deny" to "false deny grant".
        page.onPermissionRequest(webRequest("http://a.cn/", answers));
        page.onPermissionRequest(webRequest("https://a.cn/", answers));
        assertEquals("false deny", answers.toString());
        view(ShadowDialog.getLatestDialog(), R.id.btn_dialog_ok).performClick();
        assertEquals("false deny grant", answers.toString());

        String market = "market://details?id=cn.x";
        // A market: link returns true and starts an intent with that data, rather than loading the
        // link in the page.
        assertTrue(shadowOf(chat).getWebViewClient().shouldOverrideUrlLoading(chat, market));
        assertEquals(market, next().getDataString());
        // With checkActivities(true), startActivity throws when nothing resolves the intent, so
        // the second market link reaches the toast path instead.
        shadowOf(getApplication()).checkActivities(true);
        shadowOf(chat).getWebViewClient().shouldOverrideUrlLoading(chat, market);
        assertEquals("未找到应用市场", ShadowToast.getTextOfLatestToast());

        Activity privacy = open(ActivityProvicy.class, click(more, R.id.layout_provicy));
        assertEquals("file:///android_asset/provicy/index.html", shadowOf((WebView) view(privacy, R.id.webview)).getLastLoadedUrl());
        // Checks that the bundled asset the privacy page loads exists in the test assets.
        assertTrue(read(privacy.getAssets().open("provicy/index.html")).contains("<title>隐私声明</title>"));
    }

    @Test
    public void dialChannelProvinceAndToneShowTheSavedChoice() throws Exception {
        ActivityMoreSettings more = open(ActivityMoreSettings.class, null);
        dial(more, R.id.rg_answer_mode, "2");
        // The answer mode is saved under pref_choose_dialcallback_answer_key with the button's
        // tag, and the reopened dialog checks the button carrying that tag.
        assertEquals("2", prefs.getPreferenceStringValue("pref_choose_dialcallback_answer_key"));
        RadioGroup answer = (RadioGroup) view(dialogOf(more, R.id.layout_dial_setting), R.id.rg_answer_mode);
        assertEquals("2", answer.findViewById(answer.getCheckedRadioButtonId()).getTag());

        assertEquals(0, list(dialogOf(more, R.id.layout_setting_tc)).getCheckedItemPosition());
        // Item 18 of the province list is saved as the province string "广东".
        list(dialogOf(more, R.id.layout_setting_province)).performItemClick(null, 18, 18);
        assertEquals("广东", prefs.getPreferenceStringValue("pref_province_key"));

        ActivitySetTone tone = open(ActivitySetTone.class, click(more, R.id.layout_tone));
        assertEquals("系统默认", text(tone, R.id.tv_tone));
        Intent picker = click(tone, R.id.layout_choose_tone);
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri picked = Settings.System.DEFAULT_RINGTONE_URI;
        // Returns the picker result to the activity. The URI is saved as a string and replaces the
        // default label.
        shadowOf(tone).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
        assertEquals(picked.toString(), prefs.getPreferenceStringValue("pref_ringtone_key"));
        assertFalse(text(tone, R.id.tv_tone).equals("系统默认"));
    }

    @Test
    public void dialModeDecidesHowATelIntentIsCalled_channelThePrefix() throws Exception {
        DeviceData.register();
        TabHomeActivity home = open(TabHomeActivity.class, new Intent(Intent.ACTION_MAIN));
        home.findViewById(R.id.btn_tab_more).performClick();
        Activity more = home.getCurrentActivity();
        // Dial mode "3" together with channel item 2 makes get96Number put 17909 in front of
        // 10086, giving 1790910086.
        dial(more, R.id.rg_dial_mode, "3");
        list(dialogOf(more, R.id.layout_setting_tc)).performItemClick(null, 2, 2);
        assertEquals("1790910086", MyConfig.get96Number("10086"));

        open(TabHomeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("tel:10086")));
        // With mode 3, a tel: intent brings up a DialCallChooser. Its negative button dials the
        // prefixed number once the main looper has run.
        AlertDialog chooser = (DialogCallChooser) ShadowDialog.getLatestDialog();
        chooser.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("tel:1790910086", next().getDataString());

        dial(more, R.id.rg_dial_mode, "1");
        // With mode "1", the same tel: intent goes straight to ActivityCall, with no chooser.
        open(TabHomeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("tel:10086")));
        assertEquals(ActivityCall.class.getName(), next().getComponent().getClassName());
    }

    private static Dialog checkUpdate(ActivityMoreSettings more) throws Exception {
        Dialog checking = dialogOf(more, R.id.layout_update);
        // The click only records a service start. The test builds UpdateService from that intent
        // and runs startCommand itself.
        Robolectric.buildService(UpdateService.class, shadowOf(getApplication()).getNextStartedService()).create().startCommand(0, 1);
        // Waits for a new result dialog to replace the checking dialog, which must then be closed.
        TestSupport.await(() -> ShadowDialog.getLatestDialog() != checking);
        assertFalse(checking.isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void updateSaysCurrent_offersANewerVersionsDownload() throws Exception {
        ActivityMoreSettings more = open(ActivityMoreSettings.class, null);
        assertEquals("当前已是最新版本！", text(checkUpdate(more), R.id.tv_dialog_msg));

        // With the package's versionCode set to 19, the same check offers version 2.0 instead of
        // reporting it current.
        shadowOf(more.getPackageManager()).getInternalMutablePackageInfo(more.getPackageName()).versionCode = 19;
        Dialog offer = checkUpdate(more);
        assertEquals("发现新版本 2.0，是否下载？", text(offer, R.id.tv_dialog_msg));
        view(offer, R.id.btn_dialog_ok).performClick();
        assertEquals("https://www.example.com/app.apk", next().getDataString());
    }

    @Test
    public void balanceShowsMoneyAndValidity_menuOpensRechargeLog() throws Exception {
        ActivityQueryBalance balance = open(ActivityQueryBalance.class, null);
        awaitChange(balance, R.id.tv_balance, "正在查询...");
        assertEquals("5.00", text(balance, R.id.tv_balance));
        // The validity is shown as a yyyy-MM-dd date; only its shape is checked.
        assertTrue(text(balance, R.id.tv_validate).matches("\\d{4}-\\d{2}-\\d{2}"));

        Intent logIntent = click(balance, R.id.layout_menu);
        ActivityRechargeLogList log = open(ActivityRechargeLogList.class, logIntent);
        awaitChange(log, R.id.tv_empty, "正在查询...");
        assertEquals("暂无充值记录", text(log, R.id.tv_empty));

        // Creates an order for plan 2 through the backend web API and marks the order id from
        // datas as paid. The reopened log then lists exactly one row, with a fee of 48.0.
        backend.markOrderPaid(JsonParser.parseString(get("/agentpoint/webapi/createrechargeorder.do?a=common&planid=2&userid="
                + PHONE)).getAsJsonObject().get("datas").getAsString());
        ListView list = (ListView) view(open(ActivityRechargeLogList.class, logIntent), R.id.lv_recharge_log);
        // The adapter is set only after the log request returns, so the test waits for it before
        // counting rows.
        TestSupport.await(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("48.0", text(list.getAdapter().getView(0, null, list), R.id.tv_fee));
    }

    @Test
    public void balanceTextSplitsOnlyAtACommaAfterTheFirstCharacter() throws Exception {
        // Each case gives the body, the expected balance and the expected validity. A comma at
        // index 0 does not split, so ",5" stays whole. An empty body shows "网络错误".
        String[][] cases = {{"12.50,2030-01-01", "12.50", "2030-01-01"}, {"12.50", "12.50", ""}, {",5", ",5", ""}, {"", "网络错误", ""}};
        for (String[] c : cases) {
            fakeServer(c[0]);
            ActivityQueryBalance balance = open(ActivityQueryBalance.class, null);
            awaitChange(balance, R.id.tv_balance, "正在查询...");
            assertEquals(c[0], c[1], text(balance, R.id.tv_balance));
            assertEquals(c[0], c[2], text(balance, R.id.tv_validate));
        }
    }
}
