package com.fuiou.pay.sdk;

import android.app.Activity;
import android.text.TextUtils;

/**
 * Stand-in for the Fuiou pay SDK (com.fuiou.pay.sdk, not served by any registry). A billing
 * stand-in: it checks the order parameters and answers unpaid through the callback, with a code
 * and the reason: no cashier exists here, so no payment is ever made.
 */
public class FUPaySDK {
    private static EnvType envType;

    public static void setPayEnvType(EnvType type) {
        envType = type;
    }

    public static void setShowFUResultView(boolean show) {
        // no result view exists here: results go to the callback only
    }

    public static void startPayType(Activity activity, FUPayType type, FUPayParamModel model, FUPayCallBack callBack) {
        if (TextUtils.isEmpty(model.orderId)) {
            callBack.payResultCallBack(false, "订单号为空", "1001");
        } else if (model.orderAmt <= 0) {
            callBack.payResultCallBack(false, "订单金额必须大于0", "1002");
        } else if (TextUtils.isEmpty(model.order_token)) {
            callBack.payResultCallBack(false, "订单令牌为空", "1003");
        } else {
            callBack.payResultCallBack(false, "订单" + model.orderId + "（" + model.orderAmt + "分）未支付：" + envType + "环境下本机没有富友收银台", "2001");
        }
    }
}
