/*
 * Reads the target number from the intent, shows it, and asks the backend to place a call-back
 * between the saved own number and that number. The reply's msg field, or the raw body when there
 * is none, goes to the result view on the main thread. A network failure shows a fixed message.
 */
package talvimex.sip.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.google.gson.JsonObject;

import cn.solreren.hidecall.R;
import cn.solreren.services.CallApiService;
import cn.solreren.services.GsonTools;
import cn.solreren.services.HttpThirdApiResponseCallback;
import cn.solreren.services.ReturnData;
import talvimex.sip.utils.CallBackPreferencesWrapper;
import talvimex.sip.utils.ConstValues;
import talvimex.sip.utils.StringTools;

/** The call-back call: asks the backend to call the number back and shows its answer. */
public class ActivityCall extends MyBaseActivity {
    private TextView tvResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);
        viewInit();
        showBackButton();
        setMyTitle("回拨电话");
        String number = getIntent().getStringExtra(ConstValues.DATA_CONTACT_NUMBER);
        ((TextView) findViewById(R.id.tv_call_number)).setText(number);
        // Looked up before the empty check, so the early return can still write into it.
        tvResult = findViewById(R.id.tv_call_result);
        if (StringTools.isNull(number)) {
            tvResult.setText("号码不能为空！");
            return;
        }
        tvResult.setText("正在呼叫，请留意来电...");
        // The first argument is the user's saved phone number; the second is the number to call.
        new CallApiService().webCall2020(CallBackPreferencesWrapper.getInstance().getPhoneNumber(), number,
                new HttpThirdApiResponseCallback() {
                    @Override
                    public void apiResponse(String url, String result) {
                        String msg = GsonTools.parseJsonNodeAsString(GsonTools.fromJson(result, JsonObject.class), "msg");
                        // {"msg":"ok"} shows "ok"; a plain-text body is shown unchanged, because
                        // fromJson then gives null and so does msg.
                        showResult(msg == null ? result : msg);
                    }

                    @Override
                    public void apiResponse(String url, ReturnData returnData) {
                        showResult("网络错误");
                    }
                });
    }

    private void showResult(final String text) {
        // Callbacks come from OkHttp's thread, so the text is set on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvResult.setText(text);
            }
        });
    }
}
