/*
 * Receives the WeChat payment result. onCreate hands the incoming intent to the WeChat API, which
 * calls onReq or onResp back. onResp reports the outcome with a toast and closes the screen. Only
 * a pay response with ERR_OK posts the wx_pay_success event for other screens.
 */
package talvimex.sip.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import cn.solreren.services.DataChangeEvent;
import cn.solreren.services.LogTools;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import talvimex.sip.utils.CallBackPreferencesWrapper;

import org.greenrobot.eventbus.EventBus;

/**
 * 微信支付结果页（清单别名 wxapi.WXPayEntryActivity）：把微信带回的 intent 交给微信 API，
 * 只有支付成功的回应才发出 wx_pay_success 事件。
 */
public class ActivityRechargeWxpay extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 使用下单时保存的微信 appid
        api = WXAPIFactory.createWXAPI(this, CallBackPreferencesWrapper.getInstance().getPreferenceStringValue("PREF_WX_APP_ID"));
        // When the API cannot handle the intent, nothing will be dispatched to this handler, so
        // the screen closes at once.
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Logged for every response type, before the type filter below.
        LogTools.info(ActivityRechargeWxpay.class, "onResp type=" + resp.getType() + ", errCode=" + resp.errCode);
        // Responses of any other type only close the screen.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                Toast.makeText(this, "微信支付成功", Toast.LENGTH_LONG).show();
                EventBus.getDefault().post(new DataChangeEvent("wx_pay_success"));
            } else {
                // Every non-OK code lands here, a user cancel included, with the raw code shown in
                // the toast.
                Toast.makeText(this, "微信支付失败：" + resp.errCode, Toast.LENGTH_LONG).show();
            }
        }
        finish();
    }
}
