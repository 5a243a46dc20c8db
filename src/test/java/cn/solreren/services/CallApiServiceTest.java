/*
 * Drives CallApiService against a local BackendServer that is started before and stopped after
 * each test, waiting for each asynchronous callback through TestSupport. Helpers chain the steps
 * the screens follow: draw an image code, use it to ask for an SMS code, register with that SMS
 * code, then log in and store the returned key and the number in the preferences. The tests check
 * status codes and payloads for registration, account changes, content, orders and payment,
 * call-back and call records, an unreachable server, and the JSON and string tools.
 */
package cn.solreren.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.solreren.hidecall.models.BannerItem;
import cn.solreren.hidecall.models.RechargeItem;
import stubs.backend.BackendServer;
import talvimex.sip.testing.TestSupport;
import talvimex.sip.testing.TestSupport.Answer;
import talvimex.sip.utils.CallBackPreferencesWrapper;
import talvimex.sip.utils.StringTools;

/** Every CallApiService call against the backend stand-in, answered from what was sent. */
@RunWith(RobolectricTestRunner.class)
public class CallApiServiceTest {
    /**
     * Eleven digits beginning with 1, so it also passes isChinaMobilePhoneNumber in the last test.
     */
    private static final String PHONE = "13700137000";
    private final CallApiService api = new CallApiService();
    private BackendServer server;

    /**
     * Collects the raw image response. call() is the condition handed to TestSupport.await and
     * turns true once onResponse has stored it; a failure leaves it false.
     */
    private static class Image implements Callback, Callable<Boolean> {
        /**
         * volatile because the HTTP callback thread writes this field and the test thread reads
         * it.
         */
        volatile Response response;

        public void onFailure(Call call, IOException e) {
        }

        public void onResponse(Call call, Response r) {
            response = r;
        }

        public Boolean call() {
            return response != null;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server here, which tearDown stops.
        server = TestSupport.startBackend();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Draws an image code through the app's call; answers the r it was drawn for. */
    private String imageCodeRequest() throws Exception {
        Image image = new Image();
        api.getSmsImCodeImage(image);
        TestSupport.await(image);
        byte[] png = image.response.body().bytes();
        // Bytes 1 to 3 of a PNG signature spell PNG, which shows the body is an image without
        // decoding it.
        assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
        // The r parameter names this draw of the image code; the server's expected code is looked
        // up by it.
        return image.response.request().url().queryParameter("r");
    }

    private int askSmsCode(String phone) throws Exception {
        String r = imageCodeRequest();
        Answer a = new Answer();
        // server.imageCode(r) reads the expected answer from the server, so the image check passes
        // without reading the picture.
        api.getCode2022_2(phone, server.imageCode(r), r, "", null, a);
        return a.status();
    }

    private String register(String phone, String pwd, String code) throws Exception {
        Answer a = new Answer();
        api.register(phone, pwd, "", code, a);
        return a.text();
    }

    /** Logs in as the login screen does: the key and the number go into the preferences. */
    private JsonObject login(String phone, String pwd) throws Exception {
        Answer a = new Answer();
        api.login2(phone, pwd, a);
        JsonObject j = a.json();
        String key = GsonTools.parseJsonNodeAsString(GsonTools.parseJsonNodeAsObject(j, "datas"), "key");
        // Stores "" instead of null when the login returns no key, so a failed login overwrites
        // the previous key.
        CallBackPreferencesWrapper.getInstance().setPreferenceStringValue("pref_call_key", key == null ? "" : key);
        CallBackPreferencesWrapper.getInstance().setPhoneNumber(phone);
        return j;
    }

    private void registerAndLogin() throws Exception {
        assertEquals(0, askSmsCode(PHONE));
        assertEquals("0", register(PHONE, "pw1", server.lastSmsCode(PHONE)));
        // A good login answers with status 1, and a wrong password with -1.
        assertEquals(1, (int) GsonTools.parseJsonNodeAsInt(login(PHONE, "pw1"), "status"));
    }

    /**
     * Walks the full order: a wrong image code, then the SMS code, then registration. It shows
     * that each code fails when wrong and that a number can be registered only once.
     */
    @Test
    public void registerNeedsTheImageCodeThenTheSmsCode_andOnlyOnce() throws Exception {
        String r = imageCodeRequest();
        Answer wrong = new Answer();
        String code = server.imageCode(r);
        api.getCode2022_2(PHONE, code.equals("0000") ? "1111" : "0000", r, "", null, wrong);
        assertEquals(-1, wrong.status());
        // The failed try used up r's code, and no SMS code went out.
        assertNull("an image code is good for one try", server.imageCode(r));
        assertNull(server.lastSmsCode(PHONE));

        assertEquals(0, askSmsCode(PHONE));
        String sms = server.lastSmsCode(PHONE);
        assertEquals("-4", register(PHONE, "pw1", sms.equals("000000") ? "111111" : "000000"));
        // A code sent to PHONE does not register a different number, which gives -5.
        assertEquals("-5", register("2380013800", "pw1", sms));
        assertEquals("0", register(PHONE, "pw1", sms));
        assertEquals(0, askSmsCode(PHONE));
        // A second registration of the same number, even with a fresh code, gives -2.
        assertEquals("-2", register(PHONE, "pw2", server.lastSmsCode(PHONE)));
    }

    /**
     * Covers the calls that act on the logged-in account: password change, password recovery by
     * SMS and unregistering, each checked by whether a later login still succeeds.
     */
    @Test
    public void loginKeyGuardsTheAccountCalls() throws Exception {
        registerAndLogin();
        assertEquals(-1, (int) GsonTools.parseJsonNodeAsInt(login(PHONE, "bad"), "status"));
        // Logs in again because the failed login just above cleared the stored key.
        login(PHONE, "pw1");
        Answer badOld = new Answer();
        api.changePwd(PHONE, "nope", "pw2", badOld);
        assertEquals(-1, badOld.status());
        Answer changed = new Answer();
        api.changePwd(PHONE, "pw1", "pw2", changed);
        assertEquals(1, changed.status());
        // After changePwd, the old password is refused.
        assertEquals(-1, (int) GsonTools.parseJsonNodeAsInt(login(PHONE, "pw1"), "status"));

        assertEquals(0, askSmsCode(PHONE));
        Answer found = new Answer();
        api.findPwd(PHONE, server.lastSmsCode(PHONE), found);
        assertEquals(1, found.status());

        login(PHONE, "pw2");
        Answer code = new Answer();
        api.getUnregisterCode(PHONE, code);
        assertEquals(1, code.status());
        Answer gone = new Answer();
        // Uses the SMS code that getUnregisterCode just sent; afterwards even pw2 no longer logs
        // in.
        api.unregister(PHONE, server.lastSmsCode(PHONE), gone);
        assertEquals(1, gone.status());
        assertEquals(-1, (int) GsonTools.parseJsonNodeAsInt(login(PHONE, "pw2"), "status"));

        Answer oneClick = new Answer();
        api.autoAlogin("token", "v", oneClick);
        Answer wx = new Answer();
        api.wxAuth("code", wx);
        Answer bind = new Answer();
        api.wxBindPhone("1", PHONE, "wx", "n", "i", bind);
        // The one-click login, WeChat auth and bind calls are only checked to refuse made-up
        // inputs with -1.
        assertEquals(-1, oneClick.status());
        assertEquals(-1, wx.status());
        assertEquals(-1, bind.status());
    }

    @Test
    public void contentBannerUpdateAndTabs() throws Exception {
        Answer banner = new Answer();
        api.getBanner(banner);
        // The banner list arrives as a JSON string inside datas.svinfotext and has to be parsed a
        // second time.
        String list = GsonTools.parseJsonNodeAsString(GsonTools.parseJsonNodeAsObject(banner.json(), "datas"), "svinfotext");
        List<BannerItem> items = GsonTools.fromJson(list, new TypeToken<List<BannerItem>>() {}.getType());
        assertFalse(items.isEmpty());
        Answer pic = new Answer();
        api.get(ApiConfig.getServerPicUrl(items.get(0).getImg()), pic);
        // Only the PNG marker in the body text is checked.
        assertTrue(pic.text().contains("PNG"));

        Answer news = new Answer();
        api.get(ApiConfig.getContentUrl(ApiConfig.getNewsId()), news);
        JsonObject item = GsonTools.parseJsonNodeAsObject(news.json(), "datas");
        assertEquals(ApiConfig.getNewsId(), GsonTools.parseJsonNodeAsString(item, "id"));
        assertFalse(StringTools.isNull(GsonTools.parseJsonNodeAsString(item, "content")));
        Answer missing = new Answer();
        api.get(ApiConfig.getContentUrl("999"), missing);
        // An unknown content id gives -1.
        assertEquals(-1, missing.status());

        Answer update = new Answer();
        api.getUpdate(update);
        assertEquals(20, (int) GsonTools.parseJsonNodeAsInt(GsonTools.parseJsonNodeAsObject(update.json(), "datas"), "versioncode"));
        Answer tabs = new Answer();
        api.getIndexTabs(tabs);
        assertEquals(3, GsonTools.parseJsonNodeAsArray(tabs.json(), "datas").size());
    }

    @Test
    public void ordersStayUnpaidUntilTheProviderPays() throws Exception {
        registerAndLogin();
        Answer plans = new Answer();
        api.getRechargeList(plans);
        List<RechargeItem> items = GsonTools.fromJson(GsonTools.parseJsonNodeAsArray(plans.json(), "datas").toString(),
                new TypeToken<List<RechargeItem>>() {}.getType());
        // The plan at index 1; its real money is the amount the recharge log must show once the
        // order is paid.
        RechargeItem plan = items.get(1);

        Answer order = new Answer();
        // datas holds the order number, and every pay call below uses that same number.
        api.genOrder(PHONE, "6", null, "" + plan.getId(), order);
        String no = GsonTools.parseJsonNodeAsString(order.json(), "datas");
        Answer fuiou = new Answer();
        api.genFuiouOrder(no, fuiou);
        JsonObject f = GsonTools.parseJsonNodeAsObject(fuiou.json(), "datas");
        assertEquals(no, GsonTools.parseJsonNodeAsString(f, "order_no"));
        assertFalse(StringTools.isNull(GsonTools.parseJsonNodeAsString(f, "order_token")));
        Answer wx = new Answer();
        api.getWxOrderInfo(no, wx);
        JsonObject w = GsonTools.parseJsonNodeAsObject(wx.json(), "datas");
        // The sign is checked by its length only.
        assertEquals(32, GsonTools.parseJsonNodeAsString(w, "sign").length());
        Answer ali = new Answer();
        api.getAlipayOrderInfo(no, ali);
        assertTrue(GsonTools.parseJsonNodeAsString(ali.json(), "datas").contains(no));
        Answer shopAli = new Answer();
        api.getShopAlipayOrderInfo(no, shopAli);
        // The shop's Alipay answer is not JSON, so json() gives null and the raw body is checked
        // instead.
        assertNull("the shop's alipay answer is the bare order string", shopAli.json());
        assertTrue(shopAli.body.contains("alipay.trade.app.pay"));
        Answer shopWx = new Answer();
        api.getShopWxOrderInfo(no, shopWx);
        Answer shopFuiou = new Answer();
        api.genFuiouShopOrder(no, shopFuiou);
        assertEquals(1, shopWx.status());
        assertEquals(1, shopFuiou.status());

        Answer log = new Answer();
        api.getRechargeLogList(PHONE, log);
        // While the order is unpaid, the log is empty and the balance is unchanged.
        assertEquals(0, GsonTools.parseJsonNodeAsArray(log.json(), "datas").size());
        Answer before = new Answer();
        api.getBalance(PHONE, "y", before);
        // The balance text is the amount, a comma, then more; an empty start makes getValue take
        // everything before the first comma.
        assertEquals("5.00", StringTools.getValue(before.text(), "", ","));

        // The balance moves from 5.00 to 55.00 and the log gains an entry only after the server
        // marks the order paid.
        server.markOrderPaid(no);
        Answer after = new Answer();
        api.getBalance(PHONE, "y", after);
        assertEquals("55.00", StringTools.getValue(after.text(), "", ","));
        Answer log2 = new Answer();
        api.getRechargeLogList(PHONE, log2);
        JsonArray entries = GsonTools.parseJsonNodeAsArray(log2.json(), "datas");
        assertEquals(plan.getRealMoney(), entries.get(0).getAsJsonObject().get("money").getAsDouble(), 0.001);
        Answer again = new Answer();
        api.genFuiouOrder(no, again);
        // Once paid, the order is refused new pay parameters.
        assertEquals("a paid order gets no pay parameters", -1, again.status());
    }

    @Test
    public void callBackAndCallRecordsNeedTheKey() throws Exception {
        registerAndLogin();
        Answer call = new Answer();
        // Starts a call-back from PHONE to another number; status 1 means it was accepted.
        api.webCall2020(PHONE, "02088886666", call);
        assertEquals(1, call.status());
        Answer cdr = new Answer();
        api.mycallCdr("+8613900001111", 1700000000000L, cdr);
        assertEquals(1, cdr.status());
        Answer list = new Answer();
        api.getCallList(PHONE, list);
        JsonArray calls = GsonTools.parseJsonNodeAsArray(list.json(), "datas");
        assertEquals(2, calls.size());
        // Two records exist after both calls, and the one from mycallCdr is at index 1.
        assertEquals("+8613900001111", calls.get(1).getAsJsonObject().get("called").getAsString());

        // Overwriting the key makes the server refuse: webCall2020 gives -1, and the balance text
        // has no comma, so it is not a balance answer.
        CallBackPreferencesWrapper.getInstance().setPreferenceStringValue("pref_call_key", "stale");
        Answer refused = new Answer();
        api.webCall2020(PHONE, "02088886666", refused);
        assertEquals(-1, refused.status());
        Answer balance = new Answer();
        api.getBalance(PHONE, "y", balance);
        assertEquals(-1, balance.text().indexOf(','));
    }

    @Test
    public void serverDownReachesTheFailureCallback() throws Exception {
        // Starts a server, keeps its URL and stops it, leaving a URL that nothing answers on.
        BackendServer down = BackendServer.start(0);
        String url = down.getUrl();
        down.stop();
        // With the server URL preference pointing there, the call fails: onResponse never fills in
        // the text, and the failure callback gets ErrorInfo.FAIL.
        CallBackPreferencesWrapper.getInstance().setPreferenceStringValue("pref_server_url", url);
        Answer a = new Answer();
        api.getBalance(PHONE, "y", a);
        assertNull(a.text());
        assertEquals(ErrorInfo.FAIL.intValue(), a.fail.getCode());
    }

    @Test
    public void toolRulesTheScreensRestOn() {
        // fromJson gives null rather than throwing on text that is not JSON, which is what the
        // shop Alipay check relies on.
        assertNull("a bare order string is no JSON", GsonTools.fromJson("app_id=1&sign=x", JsonObject.class));
        assertNull(GsonTools.fromJson((String) null, JsonObject.class));
        assertNull(GsonTools.parseJsonNodeAsInt(null, "status"));
        // An empty start means the beginning and an empty end means the end, so these two calls
        // split the same text at the comma.
        assertEquals("12.50", StringTools.getValue("12.50,2030-01-01", "", ","));
        assertEquals("2030-01-01", StringTools.getValue("12.50,2030-01-01", ",", ""));
        assertTrue(StringTools.isChinaMobilePhoneNumber(PHONE));
        // Ten digits that do not begin with 1 fail the mobile check.
        assertFalse(StringTools.isChinaMobilePhoneNumber("2380013800"));
    }
}
