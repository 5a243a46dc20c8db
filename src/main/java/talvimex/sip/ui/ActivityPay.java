/*
 * Shows a payment screen for one order: the order id and amount come from the launching Intent,
 * and the user picks one of two methods before pressing pay. The pay button calls aliPay() for
 * method 1 or wxPay() for method 2. Each asks CallApiService for payment parameters and handles
 * the reply on the UI thread. aliPay() builds an FUPayParamModel and starts FUPaySDK. wxPay()
 * sends a PayReq through the IWXAPI instance and closes the screen. aliPayV2() runs the Alipay
 * PayTask on a worker thread and reports to the handle Handler. The activity registers with
 * EventBus in onCreate and unregisters in onDestroy, and it closes when a "wx_pay_success" event
 * arrives.
 */
package talvimex.sip.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import cn.solreren.alipay.PayResult;
import cn.solreren.hidecall.R;
import cn.solreren.services.CallApiService;
import cn.solreren.services.DataChangeEvent;
import cn.solreren.services.GsonTools;
import cn.solreren.services.HttpThirdApiResponseCallback;
import cn.solreren.services.LogTools;
import cn.solreren.services.ReturnData;
import cn.solreren.services.TimeTools;

import com.alipay.sdk.app.PayTask;
import com.fuiou.pay.sdk.EnvType;
import com.fuiou.pay.sdk.FUPayCallBack;
import com.fuiou.pay.sdk.FUPayParamModel;
import com.fuiou.pay.sdk.FUPaySDK;
import com.fuiou.pay.sdk.FUPayType;
import com.google.gson.JsonObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;

import talvimex.sip.utils.CallBackPreferencesWrapper;
import talvimex.sip.utils.ConstValues;
import talvimex.sip.utils.StringTools;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 订单支付
 * */
public class ActivityPay extends MyBaseActivity implements View.OnClickListener {
    /**
     * Selected method: 1 makes the pay button call aliPay(), 2 makes it call wxPay(), and any
     * other non-null value makes the button do nothing.
     */
    private Integer payType = null; // 1，支付宝支付；2、微信支付
    private CallApiService mCallApiService = new CallApiService();
    private ImageView ivAlipay, ivWx;
    private View vAlipay, vWx;
    /**
     * Read from the "data.id" extra and sent as the order key with every backend request in this
     * class.
     */
    private String orderId = null;
    /**
     * Created in onCreate; wxPay() registers the app id from the server reply on it before sending
     * each request.
     */
    private IWXAPI api;
    /**
     * The channel passed to FUPaySDK.startPayType in aliPay(); it is never reassigned in this
     * class.
     */
    private FUPayType curFuPayType = FUPayType.ALIPAYJL;
    /**
     * Amount from the ConstValues.DATA_BALANCE extra, 0 when the extra is absent; aliPay() passes
     * it unchanged as orderAmt.
     */
    private Long money;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        orderId = getIntent().getStringExtra("data.id");
        money = getIntent().getLongExtra(ConstValues.DATA_BALANCE, 0L);
        // The order id is checked before setContentView. On a null or empty id the method returns
        // before viewInit and EventBus registration, so onDestroy must tolerate an unregistered
        // instance.
        if (StringTools.isNull(orderId)) {
            Toast.makeText(ActivityPay.this, "订单号不能为空", Toast.LENGTH_SHORT).show();
            ActivityPay.this.finish();
            return;
        }
        setContentView(R.layout.activity_recharge_re);
        viewInit();
        api = WXAPIFactory.createWXAPI(this, null);
        // EventBus throws if the same subscriber is registered twice, so registration is guarded.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // 默认选中支付宝支付
        payType = 1;
        ivAlipay.setImageResource(R.drawable.checkbox_on);
        ivWx.setImageResource(R.drawable.checkbox_off);
    }

    @Override
    protected void onDestroy() {
        // 注销EventBus
        if (EventBus.getDefault().isRegistered(this)) {
            // Unregistering stops the bus from delivering events to, and holding, a destroyed
            // activity.
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Override
    protected void viewInit() {
        super.viewInit();
        showBackButton();
        setMyTitle("订单支付");
        vAlipay = findViewById(R.id.layout_alipay);
        vWx = findViewById(R.id.layout_wx);
        ivAlipay = findViewById(R.id.iv_alipay);
        ivWx = findViewById(R.id.iv_wx);
        vAlipay.setOnClickListener(this);
        vWx.setOnClickListener(this);
        findViewById(R.id.btn_pay).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_alipay: // 支付宝支付
                payType = 1;
                ivAlipay.setImageResource(R.drawable.checkbox_on);
                ivWx.setImageResource(R.drawable.checkbox_off);
                break;
            case R.id.layout_wx: // 微信支付
                payType = 2;
                ivAlipay.setImageResource(R.drawable.checkbox_off);
                ivWx.setImageResource(R.drawable.checkbox_on);
                break;
            case R.id.btn_pay:
                // The two method rows only change payType and the checkbox images; the backend is
                // contacted only from here.
                if (payType == null) {
                    Toast.makeText(this, "请选择支付方式", Toast.LENGTH_LONG).show();
                } else {
                    if (payType.equals(1)) {
                        // 支付宝支付
                        aliPay();
                    } else if (payType.equals(2)) {
                        // 微信支付
                        wxPay();
                    }
                }
                break;
        }
    }

    /**
     * 支付宝支付接口获取订单签名
     */
    public void aliPay() {
        // The reply is expected to be JSON with "status", "msg" and a "datas" object holding
        // order_no, mchnt_cd, notify_url and order_token. It is parsed inside runOnUiThread
        // because the toasts and the SDK start need the main thread.
        mCallApiService.genFuiouShopOrder(orderId, new HttpThirdApiResponseCallback() {
            @Override
            public void apiResponse(String tag, String responseData) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JsonObject root = GsonTools.fromJson(responseData, JsonObject.class);
                        Integer status = GsonTools.parseJsonNodeAsInt(root, "status");
                        String msg = GsonTools.parseJsonNodeAsString(root, "msg");
                        // A missing status or any value other than 1 goes to the error branch,
                        // which shows msg or a fallback text.
                        if (status != null && status.equals(1)) {
                            JsonObject data = GsonTools.parseJsonNodeAsObject(root, "datas");
                            String order_no = GsonTools.parseJsonNodeAsString(data, "order_no");
                            String mchnt_cd = GsonTools.parseJsonNodeAsString(data, "mchnt_cd");
                            String notify_url = GsonTools.parseJsonNodeAsString(data, "notify_url");
                            String order_token = GsonTools.parseJsonNodeAsString(data, "order_token");
                            final FUPayParamModel m = new FUPayParamModel();
                            m.mchntCd = mchnt_cd;
                            // 订单日期（yyyymmdd）
                            m.orderDate = TimeTools.getTimeNum(System.currentTimeMillis()).substring(0, 8);
                            m.orderAmt = money;
                            m.orderId = order_no;
                            m.backNotifyUrl = notify_url;
                            String title = "靓软件Vip服务" + order_no;
                            m.goodsName = title;
                            m.goodsDetail = title;
                            // 开始时间（yyyymmddhhmmss）
                            m.orderTmStart = TimeTools.getTimeNum(System.currentTimeMillis());
                            // 过期时间（yyyymmddhhmmss）
                            m.orderTmEnd = TimeTools.getTimeNum(System.currentTimeMillis() + 2 * 3600 * 1000);
                            // The payer id is the phone number kept in CallBackPreferencesWrapper.
                            m.userId = CallBackPreferencesWrapper.getInstance().getPhoneNumber();
                            m.topTitleName = "订单支付";
                            // 子商户号，设置为商户号
                            m.subMchntCd = mchnt_cd;
                            // 0不支持信用卡
                            m.supportBankCardType = 0;
                            m.isBankH5PayEnable = true;
                            // false = 显示查询结果弹层，true = 不显示查询结果弹层
                            m.isHideQueryDialog = true;
                            m.miniprogramType = "2";

                            // 正式环境
                            FUPaySDK.setPayEnvType(EnvType.PRO);
                            FUPayCallBack cb = new FUPayCallBack() {
                                @Override
                                public void payResultCallBack(boolean isSuc, String msg, String code) {
                                    // On failure the SDK's code and message are both shown in the
                                    // toast.
                                    String tips = isSuc ? "支付成功" : "支付失败，code:" + code + ", msg:" + msg;
                                    Toast.makeText(ActivityPay.this, tips, Toast.LENGTH_LONG).show();
                                }
                            };
                            FUPaySDK.setShowFUResultView(true);
                            m.order_token = order_token;
                            // The SDK start is posted to the main looper with a 100 ms delay
                            // rather than called directly from this runnable. m and cb are
                            // captured as finals for that later call.
                            Handler handler = new Handler(ActivityPay.this.getMainLooper());
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    FUPaySDK.startPayType(ActivityPay.this, curFuPayType, m, cb);
                                }
                            }, 100);
                        } else {
                            msg = StringTools.isNull(msg) ? "服务器错误" : msg;
                            Toast.makeText(ActivityPay.this, "生成订单失败：" + msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

            // Only the String overload of the callback is used; this overload is left empty.
            @Override
            public void apiResponse(String tagName, ReturnData data) {
            }
        });
    }

    /**
     * 支付宝支付接口获取订单签名
     */
    public void aliPayV2() {
        // No status check is made here: the whole reply is handed to payV2 as the order string.
        mCallApiService.getShopAlipayOrderInfo(orderId, new HttpThirdApiResponseCallback() {
            @Override
            public void apiResponse(String tag, String responseData) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // payV2 blocks until the payment finishes, so it runs on a new thread.
                            // Its result map is posted to handle under SDK_PAY_FLAG.
                            Runnable payRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    PayTask alipay = new PayTask(ActivityPay.this);
                                    Map<String, String> result = alipay.payV2(responseData, true);

                                    Message msg = new Message();
                                    msg.what = SDK_PAY_FLAG;
                                    msg.obj = result;
                                    handle.sendMessage(msg);
                                }
                            };

                            Thread payThread = new Thread(payRunnable);
                            payThread.start();
                        } catch (Exception e) {
                            Toast.makeText(ActivityPay.this, "您还未安装支付宝，请先安装支付宝！", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }

            @Override
            public void apiResponse(String tagName, ReturnData returnData) {

            }
        });
    }

    /**
     * Message code that ties results posted by aliPayV2() to the branch in handle.
     */
    private static final int SDK_PAY_FLAG = 1;
    /**
     * 支付宝支付返回Handler
     */
    @SuppressWarnings("unchecked")
    private Handler handle = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 提示用户支付成功
                        Toast.makeText(ActivityPay.this, "支付宝支付成功", Toast.LENGTH_LONG).show();
                        ActivityPay.this.finish();
                    } else {
                        String memo = payResult.getMemo();
                        Toast.makeText(ActivityPay.this, "支付宝支付失败：" + memo, Toast.LENGTH_LONG).show();
                        ActivityPay.this.finish();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * 调用微信支付
     */
    public void wxPay() {
        // The reply uses the same "status"/"msg"/"datas" layout as aliPay(), with appid,
        // partnerid, prepayid, noncestr, timestamp, package and sign inside "datas".
        mCallApiService.getShopWxOrderInfo(orderId, new HttpThirdApiResponseCallback() {
            @Override
            public void apiResponse(String tag, String responseData) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JsonObject root = GsonTools.fromJson(responseData, JsonObject.class);
                            JsonObject data = GsonTools.parseJsonNodeAsObject(root, "datas");
                            Integer status = GsonTools.parseJsonNodeAsInt(root, "status");
                            String msg = GsonTools.parseJsonNodeAsString(root, "msg");
                            if (status != null && status.equals(1)) {
                                String appId = GsonTools.parseJsonNodeAsString(data, "appid");
                                String partnerid = GsonTools.parseJsonNodeAsString(data, "partnerid");
                                String prepayid = GsonTools.parseJsonNodeAsString(data, "prepayid");
                                String noncestr = GsonTools.parseJsonNodeAsString(data, "noncestr");
                                String timestamp = GsonTools.parseJsonNodeAsString(data, "timestamp");
                                String packageValue = GsonTools.parseJsonNodeAsString(data, "package");
                                String sign = GsonTools.parseJsonNodeAsString(data, "sign");
                                // An empty package field falls back to "Sign=WXPay".
                                packageValue = StringTools.isNull(packageValue) ? "Sign=WXPay" : packageValue;
                                // The app id from the reply is stored under PREF_WX_APP_ID and
                                // registered with api before the request is built.
                                CallBackPreferencesWrapper.getInstance().setPreferenceStringValue("PREF_WX_APP_ID", appId);
                                api.registerApp(appId);
                                PayReq request = new PayReq();
                                request.appId = appId;
                                request.partnerId = partnerid;
                                request.prepayId = prepayid;
                                request.nonceStr = noncestr;
                                request.timeStamp = timestamp;
                                request.packageValue = packageValue;
                                request.sign = sign;
                                LogTools.info(ActivityRechargeWxpay.class, "req:" + GsonTools.toJson(request));
                                api.sendReq(request);
                                // The screen closes right after sendReq, so the payment outcome is
                                // not handled here.
                                ActivityPay.this.finish(); // 发起微信支付之后关闭页面
                            } else {
                                Toast.makeText(ActivityPay.this, msg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception ex) {
                            Toast.makeText(ActivityPay.this, "微信支付系统错误", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

            @Override
            public void apiResponse(String tagName, ReturnData returnData) {
            }
        });
    }

    /**
     * EventBus接收订阅
     *
     * @param event
     */
    @Subscribe
    public void onEventMainThread(DataChangeEvent event) {
        // The Thread object is only posted to handle as a Runnable; start() is never called. run()
        // therefore executes on handle's main thread, and finish() is called only for the
        // "wx_pay_success" data name.
        if (event != null) {
            handle.post(new Thread() {
                @Override
                public void run() {
                    super.run();
                    if ("wx_pay_success".equals(event.getDataName())) {
                        // 支付成功后finish当前页面
                        ActivityPay.this.finish();
                    }
                }
            });
        }
    }
}
