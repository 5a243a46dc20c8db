/*
 * Fetches one content item and shows it. Parsing and display both happen inside runOnUiThread,
 * since replies arrive on OkHttp's thread. A status other than 1, absent datas or empty content
 * shows "暂无内容", and a network failure shows a load error.
 */
package talvimex.sip.ui;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import cn.solreren.hidecall.R;
import cn.solreren.hidecall.models.AdItem;
import cn.solreren.services.ApiConfig;
import cn.solreren.services.CallApiService;
import cn.solreren.services.GsonTools;
import cn.solreren.services.HttpThirdApiResponseCallback;
import cn.solreren.services.ReturnData;

import com.google.gson.JsonObject;

import talvimex.sip.utils.StringTools;

/**
 * 功能描述：按 data.id 显示一条内容（公告、帮助、注册协议）的标题和正文
 */
public class ActivityNews extends MyBaseActivity {
    private TextView tvTitle, tvContent;
    private CallApiService mCallApiService = new CallApiService();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        viewInit();
        setMyTitle("详情");
        tvTitle = findViewById(R.id.tv_news_title);
        tvContent = findViewById(R.id.tv_news_content);
        tvContent.setText("正在加载...");
        // A missing extra puts "adid=null" into the request.
        mCallApiService.get(ApiConfig.getContentUrl(getIntent().getStringExtra("data.id")), new HttpThirdApiResponseCallback() {
            @Override
            public void apiResponse(String aRequestUrl, final String aCallResult) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JsonObject results = GsonTools.fromJson(aCallResult, JsonObject.class);
                        Integer sts = GsonTools.parseJsonNodeAsInt(results, "status");
                        AdItem adItem = null;
                        if (sts != null && sts.equals(1)) {
                            // datas is turned back into text and read as AdItem, so its fields are
                            // filled by name. Absent datas serializes to "null", which reads back
                            // as no item.
                            adItem = GsonTools.fromJson(GsonTools.toJson(GsonTools.parseJsonNodeAsObject(results, "datas")), AdItem.class);
                        }
                        // When there is no content, the title view is left as laid out.
                        if (adItem == null || StringTools.isNull(adItem.getContent())) {
                            tvContent.setText("暂无内容");
                        } else {
                            tvTitle.setText(adItem.getTitle());
                            // Html.fromHtml renders the body's markup as styled text instead of
                            // showing the tags.
                            tvContent.setText(Html.fromHtml(adItem.getContent()));
                        }
                    }
                });
            }

            @Override
            public void apiResponse(String aRequestUrl, ReturnData aCallResult) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvContent.setText("网络错误，加载失败");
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
