/*
 * Shows a list of recharge packages fetched from the server and starts a payment for the chosen
 * one through one of several payment SDKs. onCreate builds the views, creates the WeChat API
 * handle, registers with EventBus and calls onRefresh. onRefresh empties mRechargeItemList and
 * lets onLoadMore fetch and append the items, select the first one and draw them with setList.
 * Tapping a row changes selectIndex and selectedRechargeItem and redraws, while the two buttons
 * log an analytics event and call aliPay, which pays through the Fuiou SDK, or wxPay, which sends
 * a request to the WeChat SDK. Each payment first creates an order with genOrder and then, in a
 * nested callback, asks for channel-specific parameters, moving each step onto the UI thread with
 * runOnUiThread. Results come back through the Fuiou callback, through the handle Handler for the
 * Alipay SDK path in aliPayV2, or through an EventBus DataChangeEvent for WeChat, and the Alipay
 * SDK and WeChat success paths clear PREF_IS_NEW.
 */
package talvimex.sip.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.solreren.alipay.PayResult;
import cn.solreren.hidecall.R;
import cn.solreren.hidecall.models.RechargeItem;
import cn.solreren.services.CallApiService;
import cn.solreren.services.DataChangeEvent;
import cn.solreren.services.DisplayTools;
import cn.solreren.services.GsonTools;
import cn.solreren.services.HttpThirdApiResponseCallback;
import cn.solreren.services.LogTools;
import cn.solreren.services.ReturnData;
import cn.solreren.services.TimeTools;

import com.alipay.sdk.app.PayTask;
import com.external.xlistview.XListView;
import com.fuiou.pay.sdk.EnvType;
import com.fuiou.pay.sdk.FUPayCallBack;
import com.fuiou.pay.sdk.FUPayParamModel;
import com.fuiou.pay.sdk.FUPaySDK;
import com.fuiou.pay.sdk.FUPayType;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import talvimex.sip.utils.CallBackPreferencesWrapper;
import talvimex.sip.utils.StringTools;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Acts as the click listener for both pay buttons and implements the XListView refresh interface,
 * whose onRefresh is also called directly from onCreate to load the packages.
 */
public class ActivityRecharges extends MyBaseActivity implements View.OnClickListener, XListView.IXListViewListener{

    /**
     * A single service instance makes every server call here: the package list, order creation and
     * the per-channel order details.
     */
    private CallApiService mCallApiService = new CallApiService();
    /**
     * The container that setList empties and refills with one row per package. It is assigned in
     * viewInit, so setList must not run before viewInit.
     */
    private LinearLayout layout_package_list;
    /**
     * Packages kept in server order. onRefresh clears the list and onLoadMore appends to it, so
     * positions in this list are the indexes that setList and selectIndex compare against.
     */
    private List<RechargeItem> mRechargeItemList = new ArrayList<RechargeItem>();
    /**
     * WeChat API handle created in onCreate. wxPay registers the server-supplied app id on it and
     * sends the pay request through it.
     */
    private IWXAPI api;
    /**
     * Position of the highlighted row. setList compares it with each row's running index to choose
     * the checked icon and background.
     */
    private int selectIndex = 0;
    /**
     * The package the pay buttons act on. It is set to the first package after a load and to the
     * tapped package on a row click. It stays null until a load returns items, and while it is
     * null onClick starts no payment.
     */
    private RechargeItem selectedRechargeItem = null;
    /**
     * The Message.what value that the pay thread in aliPayV2 sends and handleMessage matches.
     * Messages with any other what value fall to the default branch and are ignored.
     */
    private static final int SDK_PAY_FLAG = 1; //支付宝支付结果的消息标志

    /**
     * 以下变量是富友支付相关
     */
    private FUPayType curFuPayType = FUPayType.ALIPAYJL; //支付用的类型
    /**
     * 获取支付宝的操作结果的通知
     */
    private Handler handle = new Handler() {
        // Runs on the main thread, because the Handler is created without a Looper argument while
        // the activity is being constructed on the main thread. That makes the Toast and finish
        // calls here allowed, even though the message comes from a background pay thread. msg.obj
        // is the map returned by PayTask.payV2, which is wrapped in PayResult to read its status
        // and memo.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    payResult.getResult();// 同步返回需要验证的信息
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")){
                        // Logs an order_success analytics event tagged with the pay method before
                        // the screen closes.
                        Map<String, Object> dataMap=new HashMap<String, Object>();
                        dataMap.put("pay_method", "alipay");
                        MobclickAgent.onEventObject(ActivityRecharges.this, "order_success", dataMap);
                        // Clears the same PREF_IS_NEW flag that onEventMainThread clears when
                        // WeChat reports success.
                        CallBackPreferencesWrapper.getInstance().setPreferenceBooleanValue("PREF_IS_NEW",false);
                        Toast.makeText(ActivityRecharges.this, "支付宝支付成功", Toast.LENGTH_LONG).show();

                        // The activity closes only on a 9000 status. On any other status the user
                        // stays on the screen and sees the memo in a toast.
                        ActivityRecharges.this.finish();
                    }else {
                        // 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
                        String memo = payResult.getMemo();
                        Toast.makeText(ActivityRecharges.this, "支付宝支付失败："+memo, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharges);
        // viewInit has to come before onRefresh, because the load ends in setList, which uses
        // layout_package_list found by viewInit.
        viewInit();
        initData();

        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        api = WXAPIFactory.createWXAPI(this, null);
        // The isRegistered check avoids a second registration, which EventBus rejects with an
        // exception. The subscription is how the WeChat success event reaches onEventMainThread.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Starts the first package load. The list stays empty and selectedRechargeItem stays null
        // until the server answers.
        onRefresh();
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy so that no further DataChangeEvent is delivered to
        // this activity once it is torn down.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Override
    protected void viewInit(){
        super.viewInit();

        this.setSwipeBackEnable(false);
        this.hideBackButton();

        layout_package_list=findViewById(R.id.layout_package_list);

        // Both pay buttons share the activity's onClick, which tells them apart by view id.
        findViewById(R.id.btn_alipay).setOnClickListener(this);
        findViewById(R.id.btn_wxpay).setOnClickListener(this);
    }

    /**
     * Rebuilds every row from scratch on each call, so a selection change redraws the whole list
     * instead of updating two rows. Each row is a horizontal layout 100dp high with 15dp side
     * margins and an 18dp top gap. Its left column holds the price, name and text, and its right
     * column holds the check icon.
     */
    private void setList(){
        // Removing the old views first keeps repeated calls from stacking duplicate rows.
        layout_package_list.removeAllViews();

        LinearLayout innerLayout;

        // Counts rows in list order so that it matches mRechargeItemList positions, which the
        // click handler uses to look up the item.
        int index=0;
        for(final RechargeItem ri: this.mRechargeItemList){

            LinearLayout outerLayout = new LinearLayout(this);
            LinearLayout.LayoutParams outerLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, DisplayTools.dip2px(this, 100));
            outerLayoutParams.setMargins(DisplayTools.dip2px(this, 15), DisplayTools.dip2px(this, 18), DisplayTools.dip2px(this, 15), DisplayTools.dip2px(this, 0));
            outerLayoutParams.gravity = Gravity.CENTER;
            outerLayout.setLayoutParams(outerLayoutParams);
            outerLayout.setOrientation(LinearLayout.HORIZONTAL);
            layout_package_list.addView(outerLayout);

            //生成左侧布局
            innerLayout = new LinearLayout(this);
            // Weight 1 lets the text column take all the width that the check column does not
            // need.
            LinearLayout.LayoutParams outerLayoutParams_L = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,1);
            innerLayout.setPadding(DisplayTools.dip2px(this, 10), DisplayTools.dip2px(this, 15), DisplayTools.dip2px(this, 10), DisplayTools.dip2px(this, 15));
            outerLayoutParams_L.gravity = Gravity.CENTER;
            innerLayout.setLayoutParams(outerLayoutParams_L);
            innerLayout.setOrientation(LinearLayout.VERTICAL);
            outerLayout.addView(innerLayout);

            LinearLayout thisLayout = new LinearLayout(this);
            thisLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            thisLayout.setOrientation(LinearLayout.HORIZONTAL);
            innerLayout.addView(thisLayout);

            TextView tv;

            tv= new TextView(this);
            tv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            // Shows realMoney with no decimals, for example 30.0 is shown as 30元.
            tv.setText(String.format("%.0f元", ri.getRealMoney()));
            tv.setTextColor(Color.parseColor("#FFFFFFFF"));
            tv.setTextSize(20);
            thisLayout.addView(tv);

            tv= new TextView(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(DisplayTools.dip2px(this, 10), DisplayTools.dip2px(this, 0), DisplayTools.dip2px(this, 0), DisplayTools.dip2px(this, 0));
            tv.setLayoutParams(layoutParams);
            tv.setText(ri.getName());
            tv.setTextColor(Color.parseColor("#FFFFFFFF"));
            tv.setTextSize(13);
            thisLayout.addView(tv);

            thisLayout = new LinearLayout(this);
            layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(DisplayTools.dip2px(this, 0), DisplayTools.dip2px(this, 10), DisplayTools.dip2px(this, 0), DisplayTools.dip2px(this, 0));
            thisLayout.setLayoutParams(layoutParams);
            thisLayout.setOrientation(LinearLayout.HORIZONTAL);
            innerLayout.addView(thisLayout);

            tv = new TextView(this);
            tv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            tv.setText(ri.getText());
            tv.setTextColor(Color.parseColor("#FFFFFFFF"));
            tv.setTextSize(13);
            thisLayout.addView(tv);

            innerLayout = new LinearLayout(this);
            outerLayoutParams_L = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            outerLayoutParams_L.setMargins(DisplayTools.dip2px(this, 0), DisplayTools.dip2px(this, 0), DisplayTools.dip2px(this, 10), DisplayTools.dip2px(this, 0));
            outerLayoutParams_L.gravity = Gravity.CENTER;
            innerLayout.setLayoutParams(outerLayoutParams_L);
            innerLayout.setOrientation(LinearLayout.VERTICAL);
            outerLayout.addView(innerLayout);

            thisLayout = new LinearLayout(this);
            thisLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            thisLayout.setOrientation(LinearLayout.HORIZONTAL);
            innerLayout.addView(thisLayout);

            ImageView iv=new ImageView(this);
            iv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            // Only the row whose index equals selectIndex gets the checked icon; every other row
            // gets the unchecked one.
            if(selectIndex==index){
                iv.setImageResource(R.mipmap.ic_check_on);
            }else{
                iv.setImageResource(R.mipmap.ic_check_off);
            }
            thisLayout.addView(iv);

            // The same comparison picks the background, so the icon and the background of a row
            // always agree.
            if(selectIndex==index){
                outerLayout.setBackgroundResource(R.drawable.radius_bg_recharge1);
            }else{
                outerLayout.setBackgroundResource(R.drawable.radius_bg_recharge2);
            }

            // Copied into a final local because the anonymous listener can only capture an
            // effectively final value, and index keeps changing in the loop.
            final int itemIndex=index;
            outerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores the tapped position and its item, then calls setList again to redraw
                    // every row with the new highlight.
                    selectIndex=itemIndex;
                    selectedRechargeItem=mRechargeItemList.get(selectIndex);
                    setList();
                }
            });

            index++;
        }
    }

    @Override
    public void onClick(View v) {
        // Both branches log an order analytics event with the package's agent id, name, money and
        // realMoney, plus a payType of 1 or 2, before starting the payment. With no package
        // selected, a tap does nothing.
        Map<String, Object> dataMap=new HashMap<String, Object>();

        switch(v.getId()){
            case R.id.btn_alipay:
                if(selectedRechargeItem!=null){
                    dataMap.put("svprpagentid", selectedRechargeItem.getAgentId());
                    dataMap.put("svprpname", selectedRechargeItem.getName());
                    dataMap.put("svprpmoney", selectedRechargeItem.getMoney());
                    dataMap.put("svprprealmoney", selectedRechargeItem.getRealMoney());
                    dataMap.put("payType", 1);
                    MobclickAgent.onEventObject(this, "order", dataMap);
                    // The Alipay button goes through aliPay, which pays with the Fuiou SDK using
                    // curFuPayType; it does not call aliPayV2.
                    aliPay();
                }
                break;
            case R.id.btn_wxpay:
                if(selectedRechargeItem!=null){
                    dataMap.put("svprpagentid", selectedRechargeItem.getAgentId());
                    dataMap.put("svprpname", selectedRechargeItem.getName());
                    dataMap.put("svprpmoney", selectedRechargeItem.getMoney());
                    dataMap.put("svprprealmoney", selectedRechargeItem.getRealMoney());
                    dataMap.put("payType", 2);
                    MobclickAgent.onEventObject(this, "order", dataMap);
                    // Converts realMoney to the smallest unit by multiplying by 100 and truncating
                    // to int, for example 30.0 becomes 3000, which wxPay then passes to genOrder.
                    wxPay((int)(selectedRechargeItem.getRealMoney()*100));
                }
                break;

        }
    }

    private void initData(){

    }

    // *********** XListView回调-start	**************************************************
    @Override
    public void onRefresh() {
        // onLoadMore only adds items, so clearing first, under the list's lock, is what makes a
        // refresh replace the list instead of doubling it.
        synchronized(this.mRechargeItemList){
            this.mRechargeItemList.clear();
        }
        onLoadMore();
    }

    @Override
    public void onLoadMore() {
        // Fetches the package list and appends it. The String overload of the callback carries the
        // reply, and the ReturnData overload has an empty body. A status of 1 loads the items,
        // while any other status, or a missing status, shows msg in a toast and leaves the list
        // unchanged.
        mCallApiService.getRechargeList(
                new HttpThirdApiResponseCallback() {
                    @Override
                    public void apiResponse(String apiTag, ReturnData re) {
                    }
                    @Override
                    public void apiResponse(String apiTag, String result) {
                        // Status and msg are parsed on the callback's thread. Only the list
                        // changes and the view work are moved to the UI thread.
                        JsonObject jsonObject=GsonTools.fromJson(result, JsonObject.class);
                        final Integer status = GsonTools.parseJsonNodeAsInt(jsonObject, "status");
                        final String msg = GsonTools.parseJsonNodeAsString(jsonObject, "msg");
                        if(status!=null && status.equals(1)){
                            final JsonArray rechargeItemsJson = GsonTools.parseJsonNodeAsArray(jsonObject, "datas");
                            ActivityRecharges.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Serialises the datas array back to JSON and parses it as a
                                    // typed RechargeItem list. A null result adds nothing.
                                    List<RechargeItem> items = GsonTools.fromJson(GsonTools.toJson(rechargeItemsJson), new TypeToken<List<RechargeItem>>(){}.getType());
                                    if(items!=null){
                                        for(RechargeItem ri:items){
                                            ActivityRecharges.this.mRechargeItemList.add(ri);
                                        }
                                    }
                                    // After a load the first package becomes the pay target, so a
                                    // pay button works without a tap first. If the reply holds no
                                    // items, selectedRechargeItem keeps whatever value it had.
                                    if(mRechargeItemList.size()>0){
                                        selectedRechargeItem = mRechargeItemList.get(0);
                                    }
                                    // Runs even when nothing was added, which leaves the container
                                    // empty.
                                    setList();
                                }
                            });
                        }else{
                            ActivityRecharges.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ActivityRecharges.this, "获取充值套餐失败：" + msg, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });
    }
    // *********** XListView回调-end	**************************************************

    public void aliPay(){
        // Works in two steps. First, genOrder is called with the phone number, the literal "6", a
        // null amount and the package id, and the datas string it returns is passed to
        // genFuiouOrder. selectedRechargeItem must be non-null, which onClick checks before
        // calling. A status other than 1 at either step shows a toast and stops.
        mCallApiService.genOrder(CallBackPreferencesWrapper.getInstance().getPhoneNumber(), "6",
                null,
                "" + selectedRechargeItem.getId(),
                new HttpThirdApiResponseCallback() {
                    @Override
                    public void apiResponse(String apiTag, ReturnData re) {
                    }
                    @Override
                    public void apiResponse(String apiTag, final String result) {
                        // Parsing and every toast happen inside runOnUiThread, so no view work is
                        // done on the callback's thread.
                        ActivityRecharges.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                JsonObject jsonObject = GsonTools.fromJson(result, JsonObject.class);
                                final Integer status = GsonTools.parseJsonNodeAsInt(jsonObject, "status");
                                final String msg = GsonTools.parseJsonNodeAsString(jsonObject, "msg");
                                if (status != null && status.equals(1)) {
                                    final String order = GsonTools.parseJsonNodeAsString(jsonObject, "datas");
                                    mCallApiService.genFuiouOrder(order, new HttpThirdApiResponseCallback() {
                                        @Override
                                        public void apiResponse(String apiTag, ReturnData re) {
                                        }
                                        @Override
                                        public void apiResponse(String apiTag, final String result) {
                                            ActivityRecharges.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    JsonObject jsonObject = GsonTools.fromJson(result, JsonObject.class);
                                                    final Integer status = GsonTools.parseJsonNodeAsInt(jsonObject, "status");
                                                    final String msg = GsonTools.parseJsonNodeAsString(jsonObject, "msg");
                                                    if (status != null && status.equals(1)) {
                                                        // The datas object supplies order_no, mchnt_cd,
                                                        // notify_url and order_token. mchnt_cd fills both
                                                        // the merchant and the sub-merchant code below.
                                                        JsonObject datas = GsonTools.parseJsonNodeAsObject(jsonObject, "datas");
                                                        final String order_no = GsonTools.parseJsonNodeAsString(datas, "order_no");
                                                        final String mchnt_cd = GsonTools.parseJsonNodeAsString(datas, "mchnt_cd");
                                                        final String notify_url = GsonTools.parseJsonNodeAsString(datas, "notify_url");
                                                        final String order_token = GsonTools.parseJsonNodeAsString(datas, "order_token");

                                                        final FUPayParamModel payParamsModel = new FUPayParamModel();
                                                        payParamsModel.mchntCd = mchnt_cd;
                                                        payParamsModel.orderDate = TimeTools.getTimeNum(System.currentTimeMillis()).substring(0, 8); //订单日期, 格式yyyyMMdd
                                                        // Amount in the smallest unit, realMoney times 100
                                                        // truncated, for example 12.5 gives 1250. This is
                                                        // the same conversion onClick uses for wxPay.
                                                        payParamsModel.orderAmt = (long) (selectedRechargeItem.getRealMoney()*100); //订单金额
                                                        payParamsModel.orderId = order_no; //订单ID
                                                        payParamsModel.backNotifyUrl = notify_url; //异步通知地址
                                                        payParamsModel.goodsName = "靓软件Vip服务" + order_no; //商品名称
                                                        payParamsModel.goodsDetail = payParamsModel.goodsName; //商品详情
                                                        payParamsModel.orderTmStart = TimeTools.getTimeNum(System.currentTimeMillis()); // 订单开始时间
                                                        // 2 * 3600 * 1000 is 7,200,000 ms added to the
                                                        // current time.
                                                        payParamsModel.orderTmEnd = TimeTools.getTimeNum(System.currentTimeMillis() + (2 * 3600 * 1000)); //订单结束时间，两小时后
                                                        payParamsModel.userId = CallBackPreferencesWrapper.getInstance().getPhoneNumber();
                                                        payParamsModel.topTitleName = "订单支付"; //订单页的左上角名称
                                                        payParamsModel.subMchntCd = mchnt_cd;
                                                        // 用户在订单页可选择的银行类型：0-全部
                                                        payParamsModel.supportBankCardType = 0;
                                                        payParamsModel.isBankH5PayEnable = true;
                                                        payParamsModel.isHideQueryDialog = true;   // true：支付完成结果确认框不显示
                                                        payParamsModel.miniprogramType = "2";
                                                        // Points the SDK at its production environment
                                                        // before the pay call.
                                                        FUPaySDK.setPayEnvType(EnvType.PRO);
                                                        // The callback only shows a toast. Unlike the Alipay
                                                        // SDK path in handleMessage, it neither finishes the
                                                        // activity nor clears PREF_IS_NEW.
                                                        FUPayCallBack payCallBack = new FUPayCallBack() {
                                                            @Override
                                                            public void payResultCallBack(boolean isSuccess, final String msg, String code) {
                                                                String toastText = isSuccess ? "支付成功" : ("支付失败，code:" + code + ", msg:" + msg);
                                                                Toast.makeText(ActivityRecharges.this, toastText, Toast.LENGTH_LONG).show();
                                                            }
                                                        };
                                                        FUPaySDK.setShowFUResultView(true); //设置富友默认展示的结果对话框是否显示
                                                        payParamsModel.order_token = order_token;

                                                        // The SDK start is posted to the main looper with a
                                                        // 100 ms delay instead of being called inline.
                                                        Handler startSdkHandler = new Handler(ActivityRecharges.this.getMainLooper());
                                                        startSdkHandler.postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // 调起富友支付，结果通过payCallBack回调
                                                                FUPaySDK.startPayType(ActivityRecharges.this, curFuPayType, payParamsModel, payCallBack);
                                                            }
                                                        }, 100);
                                                    } else {
                                                        // Falls back to a fixed server-error text when
                                                        // StringTools.isNull reports msg as absent.
                                                        final String reason = StringTools.isNull(msg) ? "服务器错误" : msg;
                                                        Toast.makeText(ActivityRecharges.this, "生成订单失败：" + reason, Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                        }
                                    });


                                } else {
                                    Toast.makeText(ActivityRecharges.this, "生成订单失败：" + msg, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Starts with the same first step as aliPay. The second step asks getAlipayOrderInfo for an
     * order string and hands it to the Alipay SDK's PayTask.payV2 on a new thread. The result map
     * comes back through handle as an SDK_PAY_FLAG message, which handleMessage checks.
     * selectedRechargeItem must be non-null when this is called.
     */
    public void aliPayV2(){
        mCallApiService.genOrder(CallBackPreferencesWrapper.getInstance().getPhoneNumber(), "6",
                null,
                "" + selectedRechargeItem.getId(),
                new HttpThirdApiResponseCallback() {
                    @Override
                    public void apiResponse(String apiTag, ReturnData re) {
                    }
                    @Override
                    public void apiResponse(String apiTag, final String result) {
                        ActivityRecharges.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                JsonObject jsonObject = GsonTools.fromJson(result, JsonObject.class);
                                final Integer status = GsonTools.parseJsonNodeAsInt(jsonObject, "status");
                                final String msg = GsonTools.parseJsonNodeAsString(jsonObject, "msg");
                                if (status != null && status.equals(1)) {
                                    final String order = GsonTools.parseJsonNodeAsString(jsonObject, "datas");
                                    mCallApiService.getAlipayOrderInfo(order, new HttpThirdApiResponseCallback() {
                                        @Override
                                        public void apiResponse(String apiTag, ReturnData re) {
                                        }
                                        @Override
                                        public void apiResponse(String apiTag, final String result) {
                                            ActivityRecharges.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    JsonObject jsonObject = GsonTools.fromJson(result, JsonObject.class);
                                                    // Starts as the raw reply, so when the reply does
                                                    // not parse to a JSON object the text itself becomes
                                                    // the order info; otherwise datas replaces it.
                                                    String orderInfo = result;  //订单信息
                                                    if (jsonObject != null) {
                                                        orderInfo = GsonTools.parseJsonNodeAsString(jsonObject, "datas");

                                                        final Integer status = GsonTools.parseJsonNodeAsInt(jsonObject, "status");
                                                        final String msg = GsonTools.parseJsonNodeAsString(jsonObject, "msg");
                                                        // A missing status or any status other than 1 shows
                                                        // a toast and empties orderInfo.
                                                        if (status == null || !status.equals(1)) {
                                                            Toast.makeText(ActivityRecharges.this, "获取订单失败：" + msg, Toast.LENGTH_SHORT).show();
                                                            orderInfo = "";
                                                        }
                                                    }

                                                    try {
                                                        final String payInfo = orderInfo;
                                                        Runnable payRunnable = new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // 构造PayTask 对象
                                                                PayTask alipay = new PayTask(ActivityRecharges.this);
                                                                // 调用支付接口，获取支付结果
                                                                Map<String, String> payResult = alipay.payV2(payInfo, true);

                                                                // The result goes through handle because this code
                                                                // runs on payThread, which has no Looper for showing
                                                                // toasts. handleMessage then runs on the main
                                                                // thread, where Toast and finish can be called.
                                                                Message msg = new Message();
                                                                msg.what = SDK_PAY_FLAG;
                                                                msg.obj = payResult;
                                                                handle.sendMessage(msg);
                                                            }
                                                        };
                                                        // 必须异步调用
                                                        Thread payThread = new Thread(payRunnable);
                                                        payThread.start();
                                                    } catch (Exception e) {
                                                        Toast.makeText(ActivityRecharges.this, "您还未安装支付宝，请先安装支付宝！", Toast.LENGTH_LONG).show();
                                                    }

                                                }
                                            });
                                        }
                                    });
                                } else {
                                    Toast.makeText(ActivityRecharges.this, "生成订单失败：" + msg, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
    }

    /**
     * money is the amount in the smallest unit, computed in onClick as realMoney times 100. wxPay
     * is the only pay method here that passes an amount to genOrder. The datas order string from
     * the first step goes to getWxOrderInfo, whose datas object supplies the PayReq fields. The
     * payment result does not return here; a DataChangeEvent named wx_pay_success arrives at
     * onEventMainThread instead.
     */
    public void wxPay(final int money){
        mCallApiService.genOrder(CallBackPreferencesWrapper.getInstance().getPhoneNumber(), "6",
                money,
                "" + selectedRechargeItem.getId(),
                new HttpThirdApiResponseCallback() {
                    @Override
                    public void apiResponse(String apiTag, ReturnData re) {
                    }
                    @Override
                    public void apiResponse(String apiTag, final String result) {
                        ActivityRecharges.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A status other than 1 stops here with a toast, and
                                // getWxOrderInfo is not called.
                                JsonObject jsonObject = GsonTools.fromJson(result, JsonObject.class);
                                final Integer status = GsonTools.parseJsonNodeAsInt(jsonObject, "status");
                                final String msg = GsonTools.parseJsonNodeAsString(jsonObject, "msg");
                                if(status!=null && status.equals(1)){
                                    final String order = GsonTools.parseJsonNodeAsString(jsonObject, "datas");
                                    mCallApiService.getWxOrderInfo(order, new HttpThirdApiResponseCallback() {
                                        @Override
                                        public void apiResponse(String apiTag, ReturnData re) {
                                        }
                                        @Override
                                        public void apiResponse(String apiTag, final String result) {
                                            ActivityRecharges.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    JsonObject jsonObject=GsonTools.fromJson(result, JsonObject.class);
                                                    // datas is read before status is checked, but its
                                                    // fields are used only when the status is 1.
                                                    JsonObject datas = GsonTools.parseJsonNodeAsObject(jsonObject, "datas");
                                                    Integer status = GsonTools.parseJsonNodeAsInt(jsonObject, "status");
                                                    String msg = GsonTools.parseJsonNodeAsString(jsonObject, "msg");
                                                    if(status!=null && status.equals(1)){
                                                        String appid = GsonTools.parseJsonNodeAsString(datas, "appid");
                                                        String partnerid = GsonTools.parseJsonNodeAsString(datas, "partnerid");
                                                        String prepayid = GsonTools.parseJsonNodeAsString(datas, "prepayid");
                                                        String noncestr = GsonTools.parseJsonNodeAsString(datas, "noncestr");
                                                        String timestamp = GsonTools.parseJsonNodeAsString(datas, "timestamp");
                                                        String packageValue = GsonTools.parseJsonNodeAsString(datas, "package");
                                                        String sign = GsonTools.parseJsonNodeAsString(datas, "sign");

                                                        // When StringTools.isNull reports the package field
                                                        // absent, the literal Sign=WXPay is used in its
                                                        // place.
                                                        packageValue = StringTools.isNull(packageValue) ? "Sign=WXPay" : packageValue;

                                                        // The app id is stored in preferences only when
                                                        // present, so an earlier stored value is kept
                                                        // otherwise.
                                                        if (!StringTools.isNull(appid)) {
                                                            CallBackPreferencesWrapper.getInstance().setPreferenceStringValue("PREF_WX_APP_ID", appid);
                                                        }

                                                        //将微信支付appid注册到微信
                                                        api.registerApp(appid);

                                                        // Each PayReq field is copied exactly as received,
                                                        // except packageValue, which may be the fallback
                                                        // value.
                                                        PayReq req = new PayReq();
                                                        req.appId = appid;
                                                        req.partnerId = partnerid;
                                                        req.prepayId = prepayid;
                                                        req.nonceStr = noncestr;
                                                        req.timeStamp = timestamp;
                                                        req.packageValue = packageValue;
                                                        req.sign = sign;

                                                        // Logs the complete request as JSON before it is
                                                        // sent.
                                                        LogTools.info(ActivityRechargeWxpay.class, "req:" + GsonTools.toJson(req));

                                                        //发送订单到微信
                                                        api.sendReq(req);
                                                    }else{
                                                        // The toast shows the server's msg for a failed
                                                        // second step. No payment request is sent in that
                                                        // case.
                                                        Toast.makeText(ActivityRecharges.this, "统一下单失败：" + msg, Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }else{
                                    Toast.makeText(ActivityRecharges.this, "生成订单失败：" + msg, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
    }

    @Subscribe
    public void onEventMainThread(final DataChangeEvent event) {
        // Every DataChangeEvent arrives here, but only one whose data name is wx_pay_success has
        // an effect. A null event is ignored.
        if (event == null) {
            return;
        }
        // The Thread object serves only as a Runnable: handle runs its run() on the main looper,
        // and no separate thread is started.
        handle.post(new Thread() {
            @Override
            public void run() {
                super.run();
                // Comparing from the literal side means a null data name does not throw.
                if("wx_pay_success".equals(event.getDataName())){
                    // Clears the same PREF_IS_NEW flag that handleMessage clears on an Alipay SDK
                    // success.
                    CallBackPreferencesWrapper.getInstance().setPreferenceBooleanValue("PREF_IS_NEW",false);
                }
            }
        });
    }
}
