/*
 * Exercises the recharge tab, the shop-order payment page and the payment result handlers under
 * Robolectric, against a backend started for each test. Every test starts with the phone number
 * set and PREF_IS_NEW true, so a test can see whether a payment path cleared the flag. Activities
 * are opened through start, which records each controller; tearDown winds those down before
 * stopping the backend. Outcomes are read from toasts, isFinishing and that flag. Orders can also
 * be created directly through CallApiService.
 */
package talvimex.sip.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;


import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import cn.solreren.hidecall.R;
import cn.solreren.hidecall.models.RechargeItem;
import cn.solreren.services.CallApiService;
import cn.solreren.services.DataChangeEvent;
import cn.solreren.services.GsonTools;
import stubs.backend.BackendServer;
import talvimex.sip.testing.TestSupport;
import talvimex.sip.testing.TestSupport.Answer;
import talvimex.sip.utils.CallBackPreferencesWrapper;
import talvimex.sip.utils.ConstValues;

/** Recharges tab and shop-order page, the stand-in's demo account as a new user, the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest {
    private static final String PHONE = "13800138000";
    private final CallBackPreferencesWrapper prefs = CallBackPreferencesWrapper.getInstance();
    /**
     * Keeps every controller that start created, so tearDown can close each activity the test
     * opened, including ones still resumed.
     */
    private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.startBackend();
        prefs.setPhoneNumber(PHONE);
        prefs.setPreferenceBooleanValue("first_launch_suceeded_once_key", true);
        // Successful payment paths clear this flag and failing ones leave it, which isNew lets the
        // tests assert.
        prefs.setPreferenceBooleanValue("PREF_IS_NEW", true);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : started) {
            // Pause, then stop, then destroy: the lifecycle order back down from the resumed state
            // that setup left.
            c.pause().stop().destroy();
        }
        backend.stop();
    }

    private <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        started.add(c);
        return c.get();
    }

    private ActivityRecharges recharges() throws Exception {
        return withPlans(start(ActivityRecharges.class, null));
    }

    private static <T extends Activity> T withPlans(final T a) throws Exception {
        TestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                // The list is taken as loaded only once it holds exactly 3 rows. Until then the
                // plans request has not finished.
                return rows(a).getChildCount() == 3;
            }
        });
        return a;
    }

    private boolean isNew() {
        return prefs.getPreferenceBooleanValue("PREF_IS_NEW");
    }

    private static ViewGroup rows(Activity a) {
        return (ViewGroup) a.findViewById(R.id.layout_package_list);
    }

    private static int background(View row) {
        // Returns the drawable resource the background was made from, which tells a selected row
        // from an unselected one.
        return shadowOf(row.getBackground()).getCreatedFromResId();
    }

    private static void awaitToast(final String start) throws Exception {
        TestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                // Idles the main looper for 100 ms on each poll so that posted toasts appear.
                // Matching by prefix allows the rest of the message to vary.
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                String t = ShadowToast.getTextOfLatestToast();
                return t != null && t.startsWith(start);
            }
        });
    }

    private String newOrder() throws Exception {
        Answer a = new Answer();
        new CallApiService().genOrder(PHONE, "6", null, "1", a);
        // The Answer collects the response text, and the datas field of that JSON is taken as the
        // new order id.
        return GsonTools.parseJsonNodeAsString(GsonTools.fromJson(a.text(), JsonObject.class), "datas");
    }

    @Test
    public void tabShowsTheAgentsPlans_aTapSelectsAnother() throws Exception {
        TabHomeActivity home = start(TabHomeActivity.class, new Intent(Intent.ACTION_MAIN));
        home.findViewById(R.id.btn_tab_recharges).performClick();
        Activity tab = withPlans(home.getCurrentActivity());
        ViewGroup list = rows(tab);
        // The first row starts with the radius_bg_recharge1 background and the others with
        // radius_bg_recharge2. Tapping row 1 swaps the two.
        assertEquals(R.drawable.radius_bg_recharge1, background(list.getChildAt(0)));
        assertEquals(R.drawable.radius_bg_recharge2, background(list.getChildAt(1)));
        list.getChildAt(1).performClick();
        // The list is read again after the tap instead of reusing the earlier reference.
        list = rows(tab);
        assertEquals(R.drawable.radius_bg_recharge2, background(list.getChildAt(0)));
        assertEquals(R.drawable.radius_bg_recharge1, background(list.getChildAt(1)));
    }

    @Test
    public void bothButtonsPayTheChosenPlan_fuiouInFenStaysUnpaid() throws Exception {
        ActivityRecharges a = recharges();
        rows(a).getChildAt(1).performClick();
        a.findViewById(R.id.btn_alipay).performClick();
        awaitToast("支付失败，code:2001, msg:订单");
        // Row 1's plan is ordered as 4800 in the smallest unit, and the toast reports it unpaid.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("（4800分）未支付"));
        a.findViewById(R.id.btn_wxpay).performClick();
        // The order request is asynchronous, so the test waits for the app id from the response to
        // be saved. The flag stays set because nothing is paid.
        TestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return "wx0000000000000000".equals(prefs.getPreferenceStringValue("PREF_WX_APP_ID"));
            }
        });
        assertTrue(isNew());
    }

    @Test
    public void shopOrderPaysByFuiouOrWeChat_noOrderIdCloses() throws Exception {
        // DATA_BALANCE is passed as a long, 3000, which the unpaid toast then repeats.
        Intent intent = new Intent().putExtra("data.id", newOrder()).putExtra(ConstValues.DATA_BALANCE, 3000L);
        final ActivityPay pay = start(ActivityPay.class, intent);
        pay.findViewById(R.id.btn_pay).performClick();
        awaitToast("支付失败，code:2001");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("（3000分）未支付"));
        assertFalse(pay.isFinishing());

        pay.findViewById(R.id.layout_wx).performClick();
        // Tapping layout_wx switches iv_wx to checkbox_on, and the next pay click ends with the
        // page finishing.
        assertEquals(R.drawable.checkbox_on, shadowOf(((ImageView) pay.findViewById(R.id.iv_wx)).getDrawable()).getCreatedFromResId());
        pay.findViewById(R.id.btn_pay).performClick();
        TestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return pay.isFinishing();
            }
        });
        assertTrue(isNew());

        Activity empty = start(ActivityPay.class, new Intent());
        // With no data.id, the page shows its empty-order toast and finishes while it is being
        // created.
        assertEquals("订单号不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(empty.isFinishing());
    }

    @Test
    public void failedOrderShowsTheServersMessageOrServerError() throws Exception {
        // A number the backend does not know makes order creation fail with the server's own
        // message.
        prefs.setPhoneNumber("13900000000");
        recharges().findViewById(R.id.btn_alipay).performClick();
        awaitToast("生成订单失败：用户不存在");

        HttpServer silent = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        silent.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                // 12 is the byte length of the body {"status":0}. That body has no msg, which
                // leads to the generic server-error text.
                ex.sendResponseHeaders(200, 12);
                ex.getResponseBody().write("{\"status\":0}".getBytes());
                ex.close();
            }
        });
        silent.start();
        prefs.setPreferenceStringValue("pref_server_url", "http://127.0.0.1:" + silent.getAddress().getPort());
        try {
            start(ActivityPay.class, new Intent().putExtra("data.id", "1")).findViewById(R.id.btn_pay).performClick();
            awaitToast("生成订单失败：服务器错误");
        } finally {
            // Stopped in finally, so a failed wait does not leave the port open.
            silent.stop(0);
        }
    }

    @Test
    public void alipayResultOnly9000PaysClearsTheNewUserGateAndCloses() throws Exception {
        ActivityRecharges a = recharges();
        a.aliPayV2();
        // Called with no valid order, aliPayV2 fails with a toast and leaves both the flag and the
        // activity as they were.
        awaitToast("支付宝支付失败：");
        assertTrue(isNew());
        assertFalse(a.isFinishing());

        // Reflection reaches the private Handler. Message 1 carries a result map whose
        // resultStatus 9000 gives the success path, which clears the flag and finishes.
        Field f = ActivityRecharges.class.getDeclaredField("handle");
        f.setAccessible(true);
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", "9000");
        ((Handler) f.get(a)).obtainMessage(1, result).sendToTarget();
        awaitToast("支付宝支付成功");
        assertFalse(isNew());
        assertTrue(a.isFinishing());
    }

    @Test
    public void onlyASuccessfulWeChatPayResponsePostsWxPaySuccess() throws Exception {
        recharges();
        ActivityPay pay = start(ActivityPay.class, new Intent().putExtra("data.id", newOrder()));
        ActivityRechargeWxpay result = start(ActivityRechargeWxpay.class, new Intent());
        PayResp resp = new PayResp();
        resp.errCode = -2;
        // errCode -2 changes nothing. Posting balance_changed on its own also does not finish the
        // pay page; only errCode 0 below does both.
        result.onResp(resp);
        EventBus.getDefault().post(new DataChangeEvent("balance_changed"));
        // Idling delivers whatever the handler and the event posted to the main thread before the
        // asserts run.
        ShadowLooper.idleMainLooper();
        assertTrue(isNew());
        assertFalse(pay.isFinishing());

        resp.errCode = 0;
        result.onResp(resp);
        ShadowLooper.idleMainLooper();
        assertTrue(pay.isFinishing());
        assertFalse(isNew());
    }

    @Test
    public void rechargeListRowBindsNamePriceAndPassesTheTappedItem() {
        List<RechargeItem> items = GsonTools.fromJson("[{\"id\":2,\"name\":\"50元话费\",\"realMoney\":47.6,\"text\":\"一年\"}]",
                new TypeToken<List<RechargeItem>>() {}.getType());
        final RechargeItem[] tapped = new RechargeItem[1];
        RechargeListAdapter adapter = new RechargeListAdapter(RuntimeEnvironment.getApplication(), items, new RechargeListAdapter.IOnItemClick() {
            public void onItemClicked(RechargeItem item) {
                tapped[0] = item;
            }
        });
        View row = adapter.getView(0, null, null);
        assertEquals("50元话费", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("一年", ((TextView) row.findViewById(R.id.tv_desc)).getText().toString());
        // realMoney 47.6 is shown rounded as ￥48.
        assertEquals("￥48", ((TextView) row.findViewById(R.id.tv_price)).getText().toString());
        row.performClick();
        // The click passes the very item instance from the list, not a copy.
        assertSame(items.get(0), tapped[0]);
    }
}
