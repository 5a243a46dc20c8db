package com.fuiou.pay.sdk;

/** Stand-in for the Fuiou pay SDK (com.fuiou.pay.sdk, not served by any registry): its result callback. */
public interface FUPayCallBack {
    void payResultCallBack(boolean isSuc, String msg, String code);
}
