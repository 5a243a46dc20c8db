/*
 * Shows the signed-in number's recharge history. onCreate sets up the title bar and list, then
 * asks CallApiService for the log and fills the list when the reply arrives. The empty view
 * doubles as a status line. It reads "querying" while the request runs, then holds the no-records
 * text, the server's message or a network error. Both callback kinds switch to the UI thread
 * before touching any view.
 */
package talvimex.sip.ui;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import cn.solreren.hidecall.R;
import cn.solreren.hidecall.models.RechargeLogItem;
import cn.solreren.services.CallApiService;
import cn.solreren.services.GsonTools;
import cn.solreren.services.HttpThirdApiResponseCallback;
import cn.solreren.services.ReturnData;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import talvimex.sip.utils.CallBackPreferencesWrapper;

/**
 * 功能描述：充值记录
 */
public class ActivityRechargeLogList extends MyBaseActivity {
    private ListView listView;
    private TextView tvEmpty;
    private CallApiService mCallApiService = new CallApiService();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge_log_list);
        viewInit();
        setMyTitle("充值记录");
        listView = findViewById(R.id.lv_recharge_log);
        tvEmpty = findViewById(R.id.tv_empty);
        // With tvEmpty as the list's empty view, it stays visible until an adapter with rows is
        // set, so its text is the only feedback while loading or after a failure.
        listView.setEmptyView(tvEmpty);
        tvEmpty.setText("正在查询...");
        mCallApiService.getRechargeLogList(CallBackPreferencesWrapper.getInstance().getPhoneNumber(), new HttpThirdApiResponseCallback() {
            @Override
            public void apiResponse(String aRequestUrl, final String aCallResult) {
                // The reply may arrive off the main thread, so parsing and view updates both run
                // on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JsonObject results = GsonTools.fromJson(aCallResult, JsonObject.class);
                        Integer sts = GsonTools.parseJsonNodeAsInt(results, "status");
                        JsonArray datas = GsonTools.parseJsonNodeAsArray(results, "datas");
                        // Success needs status equal to 1 and a "datas" array to be present; any
                        // other combination takes the error branch.
                        if (sts != null && sts.equals(1) && datas != null) {
                            List<RechargeLogItem> list = GsonTools.fromJson(datas.toString(), new TypeToken<List<RechargeLogItem>>() {}.getType());
                            listView.setAdapter(new RechargeLogListAdapter(ActivityRechargeLogList.this, list, null));
                            // Set after the adapter, so an empty "datas" array shows "no recharge
                            // records yet" in place of the loading text.
                            tvEmpty.setText("暂无充值记录");
                        } else {
                            String msg = GsonTools.parseJsonNodeAsString(results, "msg");
                            // Falls back to "query failed" when the reply carries no "msg".
                            tvEmpty.setText(msg == null ? "查询失败" : msg);
                        }
                    }
                });
            }

            @Override
            public void apiResponse(String aRequestUrl, ReturnData aCallResult) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvEmpty.setText("网络错误");
                    }
                });
            }
        });
    }

    @Override
    protected void viewInit() {
        super.viewInit();
        showBackButton();
    }
}
