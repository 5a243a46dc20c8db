package com.fuiou.pay.sdk;

/**
 * Stand-in for the Fuiou pay SDK (com.fuiou.pay.sdk, not served by any registry): the order
 * parameters the app fills in; orderAmt is in fen.
 */
public class FUPayParamModel {
    public String mchntCd;
    public String subMchntCd;
    public String orderDate;
    public long orderAmt;
    public String orderId;
    public String backNotifyUrl;
    public String goodsName;
    public String goodsDetail;
    public String orderTmStart;
    public String orderTmEnd;
    public String userId;
    public String topTitleName;
    public int supportBankCardType;
    public boolean isBankH5PayEnable;
    public boolean isHideQueryDialog;
    public String miniprogramType;
    public String order_token;
}
