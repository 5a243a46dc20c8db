package talvimex.sip.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;

import java.util.concurrent.Callable;

import cn.solreren.services.CallApiService;
import cn.solreren.services.GsonTools;
import cn.solreren.services.HttpThirdApiResponseCallback;
import cn.solreren.services.ReturnData;

import stubs.backend.BackendServer;
import talvimex.sip.utils.CallBackPreferencesWrapper;

/** Helpers shared by the Robolectric tests: the backend stand-in and waiting for OkHttp answers. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Starts the backend stand-in on a free loopback port and points the app at it. */
    public static BackendServer startBackend() throws Exception {
        BackendServer server = BackendServer.start(0);
        CallBackPreferencesWrapper.getInstance().setPreferenceStringValue("pref_server_url", server.getUrl());
        return server;
    }

    /** Collects one answer of a CallApiService call: the body, or the failure. */
    public static class Answer implements HttpThirdApiResponseCallback, Callable<Boolean> {
        public volatile String body;
        public volatile ReturnData fail;

        @Override
        public void apiResponse(String url, String body) {
            this.body = body;
        }

        @Override
        public void apiResponse(String url, ReturnData data) {
            fail = data;
        }

        @Override
        public Boolean call() {
            return body != null || fail != null;
        }

        /** Waits for the answer and returns its body (null after a failure). */
        public String text() throws Exception {
            await(this);
            return body;
        }

        public JsonObject json() throws Exception {
            return GsonTools.fromJson(text(), JsonObject.class);
        }

        public int status() throws Exception {
            return GsonTools.parseJsonNodeAsInt(json(), "status");
        }
    }

    /** Signs the stand-in's demo account (its data file) in and saves the session as the login screen does. */
    public static void signIn() throws Exception {
        Answer answer = new Answer();
        new CallApiService().login2("13800138000", "123456", answer);
        JsonObject datas = GsonTools.parseJsonNodeAsObject(answer.json(), "datas");
        CallBackPreferencesWrapper.getInstance().setPreferenceStringValue("pref_call_key", GsonTools.parseJsonNodeAsString(datas, "key"));
        CallBackPreferencesWrapper.getInstance().setPhoneNumber("13800138000");
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(10);
        }
        assertTrue("condition not met in time", false);
    }
}
