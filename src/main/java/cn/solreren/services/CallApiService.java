/*
 * Builds request paths, query strings and form bodies for the app's account, calling, billing and
 * payment endpoints, and hands each one to the inherited get or post along with the caller's
 * response callback. Every method that returns ReturnData follows the same pattern: it formats the
 * parameters, dispatches the request, and reports only whether that step threw. A throw gives FAIL
 * with the exception message; otherwise the result is SUCCESS with no data. Shared values are read
 * fresh on each call rather than kept in fields: the version code, the agent id from ApiConfig,
 * and the call key stored in preferences. The image request alone skips get and uses the OkHttp
 * client directly with a full server URL.
 */
package cn.solreren.services;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Random;

import talvimex.sip.ui.MyApplication;
import talvimex.sip.utils.CallBackPreferencesWrapper;

import okhttp3.Callback;
import okhttp3.Request;

/**
 * Declares no fields of its own; the HTTP client and the get and post helpers used below are
 * inherited from BaseService.
 */
public class CallApiService extends BaseService {

    /**
     * URL-encodes a value with UTF-8 form encoding, so "a b&c" becomes "a+b%26c" and separators
     * inside user input cannot split the parameter list. A null input returns null, which
     * String.format then writes as the literal text null.
     */
    private static String encodeParam(String value) throws UnsupportedEncodingException {
        return value == null ? null : URLEncoder.encode(value, "UTF-8");
    }

    // 使用用户名和密码进行登录
    public ReturnData login2(String account, String password, HttpThirdApiResponseCallback responseCallback) {
        try {
            // Account and password are encoded because either may contain characters such as & or
            // + that would otherwise change how the query is parsed.
            String url = String.format("%s?userid=%s&passwd=%s&os=%s&channel=%s&ver=%s",
                "/webapi/userlogin2020.jsp",
                encodeParam(account), encodeParam(password), "android", "android", MyApplication.getInstance().getVersionCode());
            get(url, responseCallback);
        } catch (Exception e){
            // Any exception while building or dispatching the request is turned into a FAIL result
            // instead of reaching the caller, including one thrown inside get or by
            // MyApplication.getInstance.
            e.printStackTrace();
            // The message may be null for some exception types, so callers should not assume the
            // FAIL result always carries text.
            return new ReturnData(ErrorInfo.FAIL.intValue(), e.getMessage(), null);
        }
        // SUCCESS here means only that get returned without throwing; this ReturnData never holds
        // response data, so the server's answer can reach the caller only through
        // responseCallback.
        return new ReturnData(ErrorInfo.SUCCESS.intValue(), null, null);
    }

    // 一键登录
    public ReturnData autoAlogin(String token, String verifyId, HttpThirdApiResponseCallback responseCallback) {
        try {
            String url = "/commonaction.do?m=useroneclicklogin";
            // Unlike login2, the parameters go in a form-encoded body sent by post instead of the
            // query string; token and verifyId are encoded, while the agent id is inserted exactly
            // as ApiConfig returns it.
            String data = String.format("token=%s&agentid=%s&channel=%s&os=%s&verifyid=%s&ver=%s",
                    encodeParam(token), ApiConfig.getAgentId(false),"android", "android", encodeParam(verifyId), MyApplication.getInstance().getVersionCode());
            post(url, data, "application/x-www-form-urlencoded", responseCallback);
        } catch (Exception e){
            e.printStackTrace();
            return new ReturnData(ErrorInfo.FAIL.intValue(), e.getMessage(), null);
        }
        return new ReturnData(ErrorInfo.SUCCESS.intValue(), null, null);
    }

    // 获取拨号盘的 Banner 广告
    public ReturnData getBanner(HttpThirdApiResponseCallback responseCallback){
        try {
            // No user identity is sent, so only the configured dialer banner id and the version
            // code distinguish this request.
            String url = String.format("%s?a=getone&adid=%s&ver=%s",
                "/agentpoint/webapi/getad.do", ApiConfig.getDialerBannerId(), MyApplication.getInstance().getVersionCode());
            get(url, responseCallback);
        } catch (Exception e){
            e.printStackTrace();
            return new ReturnData(ErrorInfo.FAIL.intValue(), e.getMessage(), null);
        }
        return new ReturnData(ErrorInfo.SUCCESS.intValue(), null, null);
    }

    public ReturnData wxAuth(String code, HttpThirdApiResponseCallback responseCallback) {
        try {
            String url = "/commonaction.do?m=userwxvalidate";
            // The os field here is the device name plus the SDK level: a device reported as foo on
            // API 30 gives foo_30. The login and one-click calls send the fixed value android
            // instead.
            String data = String.format("wxid=%s&os=%s&ver=%s", code, Build.DEVICE + "_" + Build.VERSION.SDK_INT, MyApplication.getInstance().getVersionCode());
            post(url, data, "application/x-www-form-urlencoded", responseCallback);
        } catch (Exception e){
            e.printStackTrace();
            return new ReturnData(ErrorInfo.FAIL.intValue(), e.getMessage(), null);
        }
        return new ReturnData(ErrorInfo.SUCCESS.intValue(), null, null);
    }

    // 绑定手机号
    public ReturnData wxBindPhone(String icode, String account, String wxId, String wxNickname, String wxImgUrl, HttpThirdApiResponseCallback responseCallback) {
        try {
            String url = "/commonaction.do?m=userwxlogin";
            // Uses the same device-and-SDK os string as wxAuth, and every caller-supplied field,
            // including nickname and image URL, is encoded before it enters the form body.
            String os = Build.DEVICE + "_" + Build.VERSION.SDK_INT;
            String data = String.format("icode=%s&userid=%s&wxid=%s&wxnickname=%s&wximgurl=%s&agentid=%s&channel=%s&os=%s&ver=%s",
                    encodeParam(icode), encodeParam(account), encodeParam(wxId), encodeParam(wxNickname), encodeParam(wxImgUrl), ApiConfig.getAgentId(false),"android", os, MyApplication.getInstance().getVersionCode());
            post(url, data, "application/x-www-form-urlencoded", responseCallback);
        } catch (Exception e){
            e.printStackTrace();
            return new ReturnData(ErrorInfo.FAIL.intValue(), e.getMessage(), null);
        }
        return new ReturnData(ErrorInfo.SUCCESS.intValue(), null, null);
    }

    // 获取注销账号的验证码
    public ReturnData getUnregisterCode(String account, HttpThirdApiResponseCallback responseCallback) {
        try {
            // The call key is looked up in preferences under pref_call_key each time a request is
            // built, so a key changed in preferences is picked up on the next call without
            // rebuilding this service.
            String url = String.format("%s?m=geticode&userid=%s&agentid=%s&key=%s&ver=%s",
                "/user/index.do", account, ApiConfig.getAgentId(false),
                    CallBackPreferencesWrapper.getInstance().getPreferenceStringValue("pref_call_key"),
                MyApplication.getInstance().getVersionCode());
            get(url, responseCallback);
        } catch (Exception e){
            e.printStackTrace();
            return new ReturnData(ErrorInfo.FAIL.intValue(), e.getMessage(), null);
        }
        return new ReturnData(ErrorInfo.SUCCESS.intValue(), null, null);
    }

    // 注销账号
    public ReturnData unregister(String account, String code, HttpThirdApiResponseCallback responseCallback){
        try {
            // Sends the code from getUnregisterCode as icode, along with the same account, agent
            // id and stored call key parameters the code request used.
            String url = String.format("%s?m=deleteuser&userid=%s&icode=%s&agentid=%s&key=%s&ver=%s",
                "/user/index.do", account, code, ApiConfig.getAgentId(false),
                CallBackPreferencesWrapper.getInstance().getPreferenceStringValue("pref_call_key"),
                MyApplication.getInstance().getVersionCode());
            get(url, responseCallback);
        } catch (Exception e){
            e.printStackTrace();
            return new ReturnData(ErrorInfo.FAIL.intValue(), e.getMessage(), null);
        }
        return new ReturnData(ErrorInfo.SUCCESS.intValue(), null, null);
    }


    //用户注册
    public ReturnData register(String account, String password, String inviter, String code, HttpThirdApiResponseCallback responseCallback) {
        try {
            // The key parameter is an MD5 digest of a fixed prefix followed by the raw account,
            // taken before encoding, so it covers the account itself and not the escaped form
            // placed in the query.
            String sign = CryptoTools.md5("YOUR_SIGN_SALT"+account);
            // Here the agent id is sent under the name id, the inviter goes as suid, and the
            // verification code as icode.
            String url = String.format("%s?userid=%s&passwd=%s&id=%s&suid=%s&icode=%s&key=%s&channel=%s&ver=%s",
                    "/webapi/usereg.jsp", encodeParam(account), encodeParam(password), ApiConfig.getAgentId(false), encodeParam(inviter), encodeParam(code), sign, "android", MyApplication.getInstance().getVersionCode());
            get(url, responseCallback);
        } catch (Exception e){
            e.printStackTrace();
            return new ReturnData(ErrorInfo.FAIL.intValue(), e.getMessage(), null);
        }
        return new ReturnData(ErrorInfo.SUCCESS.intValue(), null, null);
    }

    //获取短信验证码
    public ReturnData getCode2022_2(String account, String token, String sessionid, String sign, Integer cate, HttpThirdApiResponseCallback responseCallback) {
        try {
            // A null category defaults to 1, so the %d conversion below always receives a number;
            // a call with cate null sends type=1.
            if (cate == null) cate = 1;
            // The token, sessionid and sign arguments travel as nc_token, csessionid and sig
            // respectively, and only the version code is added beyond them and the agent id.
            String url = String.format("%s?userid=%s&agentid=%s&nc_token=%s&csessionid=%s&sig=%s&type=%d&ver=%s",
                    "/webapi/geticode2022.jsp", account, ApiConfig.getAgentId(false), token, sessionid, sign, cate, MyApplication.getInstance().getVersionCode());
            get(url, responseCallback);
        } catch (Exception e){
            e.printStackTrace();
            return new ReturnData(ErrorInfo.FAIL.intValue(), e.getMessage(), null);
        }
        return new ReturnData(ErrorInfo.SUCCESS.intValue(), null, null);
    }

    // 拨号
    public ReturnData webCall2020(String account, String called, HttpThirdApiResponseCallback responseCallback) {
        try {
            // Only the called number is encoded, so a leading + in a number such as +4412 reaches
            // the server as %2B4412 instead of being decoded as a space.
            String url = String.format("%s?userid=%s&called=%s&key=%s&ver=%s",
                "/webapi/webcall2020.jsp", account, encodeParam(called),
                CallBackPreferencesWrapper.getInstance().getPreferenceStringValue("pref_call_key"),
                MyApplication.getInstance().getVersionCode());

            get(url, responseCallback);
        } catch (Exception e){
            e.printStackTrace();
            return new ReturnData(ErrorInfo.FAIL.intValue(), e.getMessage(), null);
        }
        return new ReturnData(ErrorInfo.SUCCESS.intValue(), null, null);
    }

    // 获取账户余额
    public ReturnData getBalance(String account, String date, HttpThirdApiResponseCallback responseCallback) {
        try {
            // The account is identified by the raw account string plus the stored call key, and
            // date is forwarded exactly as the caller supplies it.
            String url = String.format("%s?userid=%s&date=%s&key=%s&ver=%s",
                "/webapi/getmoney.jsp", account, date,
                CallBackPreferencesWrapper.getInstance().getPreferenceStringValue("pref_call_key"),
                MyApplication.getInstance().getVersionCode());

            get(url, responseCallback);
        } catch (Exception e){
            e.printStackTrace();
            return new ReturnData(ErrorInfo.FAIL.intValue(), e.getMessage(), null);
        }
        return new ReturnData(ErrorInfo.SUCCESS.intValue(), null, null);
    }

    /**
     *
     * 呼叫列表
     */
    public ReturnData getCallList(String account, HttpThirdApiResponseCallback responseCallback) {
        try {
            // Sends the same three parameters as getRechargeLogList; only the endpoint path
            // differs.
            String url = String.format("%s?userid=%s&key=%s&ver=%s",
                "/webapi/listcdr.jsp", account,
                CallBackPreferencesWrapper.getInstance().getPreferenceStringValue("pref_call_key"), MyApplication.getInstance().getVersionCode());
            get(url, responseCallback);
        } catch (Exception e){
            e.printStackTrace();
            return new ReturnData(ErrorInfo.FAIL.intValue(), e.getMessage(), null);
        }
        return new ReturnData(ErrorInfo.SUCCESS.intValue(), null, null);
    }



    /**
     *
     * 获取充值记录
     */
    public ReturnData getRechargeLogList(String account, HttpThirdApiResponseCallback responseCallback) {
        try {
            String url = String.format("%s?userid=%s&key=%s&ver=%s",
                 "/webapi/paylist.jsp", account,
                CallBackPreferencesWrapper.getInstance().getPreferenceStringValue("pref_call_key"), MyApplication.getInstance().getVersionCode());
            get(url, responseCallback);
        } catch (Exception e){
            e.printStackTrace();
            return new ReturnData(ErrorInfo.FAIL.intValue(), e.getMessage(), null);
        }
        return new ReturnData(ErrorInfo.SUCCESS.intValue(), null, null);
    }

    /**
     *
     * 找回密码
     */
    public ReturnData findPwd(String account, String code, HttpThirdApiResponseCallback responseCallback) {
        try {
            // findPwd sends operatype=1 and changePwd sends operatype=2 to the same usermanager
            // endpoint, so that value is what tells the two requests apart.
            String url = String.format("%s?operatype=1&userid=%s&agentid=%s&code=%s&key=%s&ver=%s",
                "/webapi/usermanager.jsp", account, ApiConfig.getAgentId(false), code,
                CallBackPreferencesWrapper.getInstance().getPreferenceStringValue("pref_call_key"), MyApplication.getInstance().getVersionCode());
            get(url, responseCallback);
        } catch (Exception e){
            e.printStackTrace();
            return new ReturnData(ErrorInfo.FAIL.intValue(), e.getMessage(), null);
        }
        return new ReturnData(ErrorInfo.SUCCESS.intValue(), null, null);
    }

    /**
     *
     * 修改密码
     */
    public ReturnData changePwd(String account, String oldPwd, String newPwd, HttpThirdApiResponseCallback responseCallback) {
        try {
            // Watch the order: newPwd fills passwd and oldPwd fills oldpasswd, even though oldPwd
            // comes before newPwd in the method signature.
            String url = String.format("%s?operatype=2&userid=%s&passwd=%s&oldpasswd=%s&key=%s&ver=%s",
             "/webapi/usermanager.jsp", encodeParam(account), encodeParam(newPwd), encodeParam(oldPwd),
                CallBackPreferencesWrapper.getInstance().getPreferenceStringValue("pref_call_key"), MyApplication.getInstance().getVersionCode());
            get(url, responseCallback);
        } catch (Exception e){
            e.printStackTrace();
            return new ReturnData(ErrorInfo.FAIL.intValue(), e.getMessage(), null);
        }
        return new ReturnData(ErrorInfo.SUCCESS.intValue(), null, null);
    }

    /**
     *
     * 获取软件升级参数
     */
    public ReturnData getUpdate(HttpThirdApiResponseCallback responseCallback) {
        try {
            // The only request here sent with no query parameters at all, not even the version
            // code.
            String url = "/webapi/update.jsp";
            get(url, responseCallback);
        } catch (Exception e){
            e.printStackTrace();
            return new ReturnData(ErrorInfo.FAIL.intValue(), e.getMessage(), null);
        }
        return new ReturnData(ErrorInfo.SUCCESS.intValue(), null, null);
    }

    /**
     *
     * 获取充值方案列表
     */
    public ReturnData getRechargeList(HttpThirdApiResponseCallback responseCallback) {
        try {
            String url = String.format("%s?a=getlist&agentid=%s&ver=%s",
                "/agentpoint/webapi/userrechargeplan.do", ApiConfig.getAgentId(false), MyApplication.getInstance().getVersionCode());
            get(url, responseCallback);
        } catch (Exception e){
            e.printStackTrace();
            return new ReturnData(ErrorInfo.FAIL.intValue(), e.getMessage(), null);
        }
        return new ReturnData(ErrorInfo.SUCCESS.intValue(), null, null);
    }

    public ReturnData genOrder(String account, String payway, Integer amount, String planid, HttpThirdApiResponseCallback responseCallback){
        try {
            // payway is sent under the name type and amount under quantity; amount uses %d, so 100
            // becomes quantity=100.
            String url = String.format("%s?a=common&userid=%s&type=%s&quantity=%d&planid=%s&ver=%s",
                "/agentpoint/webapi/createrechargeorder.do",
                account, payway, amount, planid, MyApplication.getInstance().getVersionCode());
            get(url, responseCallback);
        } catch (Exception e){
            e.printStackTrace();
            return new ReturnData(ErrorInfo.FAIL.intValue(), e.getMessage(), null);
        }
        return new ReturnData(ErrorInfo.SUCCESS.intValue(), null, null);
    }

    public ReturnData genFuiouOrder(String orderNo, HttpThirdApiResponseCallback responseCallback){
        try {
            // The three recharge-order payment methods in this group share the createrechargeorder
            // path and differ only in the a parameter, each taking an existing order number
            // instead of an account.
            String url = String.format("%s?a=fuiou&order_no=%s&agentid=%s&ver=%s",
                "/agentpoint/webapi/createrechargeorder.do",
                    orderNo, ApiConfig.getAgentId(false), MyApplication.getInstance().getVersionCode());
            get(url, responseCallback);
        } catch (Exception e){
            e.printStackTrace();
            return new ReturnData(ErrorInfo.FAIL.intValue(), e.getMessage(), null);
        }
        return new ReturnData(ErrorInfo.SUCCESS.intValue(), null, null);
    }

    public ReturnData genFuiouShopOrder(String orderNo, HttpThirdApiResponseCallback responseCallback){
        try {
            // Shop orders use a separate path with m=pay; otherwise these three shop methods
            // mirror the recharge-order ones, using the same a values and the same order-number
            // and agent parameters.
            String url = String.format("%s?m=pay&a=fuiou&order_no=%s&agentid=%s&ver=%s",
                "/user/shopapipayorder.do",
                orderNo, ApiConfig.getAgentId(false), MyApplication.getInstance().getVersionCode());
            get(url, responseCallback);
        } catch (Exception e){
            e.printStackTrace();
            return new ReturnData(ErrorInfo.FAIL.intValue(), e.getMessage(), null);
        }
        return new ReturnData(ErrorInfo.SUCCESS.intValue(), null, null);
    }

    /**
     *
     * 获取微信支付参数
     */
    public ReturnData getWxOrderInfo(String orderNo, HttpThirdApiResponseCallback responseCallback) {
        try {
            String url = String.format("%s?a=weixin&order_no=%s&agentid=%s&ver=%s",
                "/agentpoint/webapi/createrechargeorder.do", orderNo, ApiConfig.getAgentId(false), MyApplication.getInstance().getVersionCode());
            get(url, responseCallback);
        } catch (Exception e){
            e.printStackTrace();
            return new ReturnData(ErrorInfo.FAIL.intValue(), e.getMessage(), null);
        }
        return new ReturnData(ErrorInfo.SUCCESS.intValue(), null, null);
    }

    public ReturnData getAlipayOrderInfo(String orderNo, HttpThirdApiResponseCallback responseCallback) {
        try {
            String url = String.format("%s?a=alipay&order_no=%s&agentid=%s&ver=%s",
                "/agentpoint/webapi/createrechargeorder.do", orderNo, ApiConfig.getAgentId(false), MyApplication.getInstance().getVersionCode());
            get(url, responseCallback);
        } catch (Exception e){
            e.printStackTrace();
            return new ReturnData(ErrorInfo.FAIL.intValue(), e.getMessage(), null);
        }
        return new ReturnData(ErrorInfo.SUCCESS.intValue(), null, null);
    }

    public ReturnData getShopWxOrderInfo(String orderNo, HttpThirdApiResponseCallback responseCallback) {
        try {
            String url = String.format("%s?m=pay&a=weixin&order_no=%s&agentid=%s&ver=%s",
                "/user/shopapipayorder.do", orderNo, ApiConfig.getAgentId(false), MyApplication.getInstance().getVersionCode());
            get(url, responseCallback);
        } catch (Exception e){
            e.printStackTrace();
            return new ReturnData(ErrorInfo.FAIL.intValue(), e.getMessage(), null);
        }
        return new ReturnData(ErrorInfo.SUCCESS.intValue(), null, null);
    }

    public ReturnData getShopAlipayOrderInfo(String orderNo, HttpThirdApiResponseCallback responseCallback) {
        try {
            String url = String.format("%s?m=pay&a=alipay&order_no=%s&agentid=%s&ver=%s",
                "/user/shopapipayorder.do", orderNo, ApiConfig.getAgentId(false), MyApplication.getInstance().getVersionCode());
            get(url, responseCallback);
        } catch (Exception e){
            e.printStackTrace();
            return new ReturnData(ErrorInfo.FAIL.intValue(), e.getMessage(), null);
        }
        return new ReturnData(ErrorInfo.SUCCESS.intValue(), null, null);
    }

    public ReturnData getIndexTabs(HttpThirdApiResponseCallback responseCallback) {
        try {
            // agentid is fixed in the query here instead of coming from ApiConfig.getAgentId, so
            // changing the configured agent does not change this request.
            String url = String.format("%s?m=getappmodel&agentid=1&ver=%s", "/commonaction.do" , MyApplication.getInstance().getVersionCode());
            get(url, responseCallback);
        } catch (Exception e){
            e.printStackTrace();
            return new ReturnData(ErrorInfo.FAIL.intValue(), e.getMessage(), null);
        }
        return new ReturnData(ErrorInfo.SUCCESS.intValue(), null, null);
    }

    public String getSmsImCodeUrl(){
        // Returns an absolute URL built from ApiConfig.getServerUrl, unlike the paths passed to
        // get elsewhere, because getSmsImCodeImage hands it straight to OkHttp. The r value comes
        // from a new Random on each call and can be negative, such as r=-51234, so consecutive
        // URLs almost always differ.
        return String.format(ApiConfig.getServerUrl() + "/commonaction.do?m=getsmsimcode&r=%s&ver=%s", new Random().nextInt(), MyApplication.getInstance().getVersionCode());
    }

    public void getSmsImCodeImage(Callback callback) {
        // Each call builds a new URL with a new r value, so repeated calls never reuse an earlier
        // URL string unless the random values happen to match.
        String url = getSmsImCodeUrl();
        Request request = new Request.Builder().url(url).build();
        // enqueue makes the call asynchronous: callback runs on an OkHttp thread and receives the
        // raw response or onFailure, bypassing HttpThirdApiResponseCallback, and no ReturnData is
        // produced.
        mHttpClient.newCall(request).enqueue(callback);
    }

    public ReturnData mycallCdr(String called, long t, HttpThirdApiResponseCallback responseCallback) {
        try {
            String url = "/webapi/httpmycallcdr2021.jsp";
            // Queries a one-minute window: endtime is t plus 60000 ms, so t = 1,000,000 gives a
            // starttime from 1,000,000 and an endtime from 1,060,000, both formatted by TimeTools.
            // caller is the phone number stored in preferences, not a method argument, and only
            // called is encoded.
            String data = String.format("caller=%s&called=%s&starttime=%s&endtime=%s&key=%s&ver=%s", CallBackPreferencesWrapper.getInstance().getPhoneNumber(), encodeParam(called), TimeTools.getDateTimeString(t), TimeTools.getDateTimeString(t + 60000), CallBackPreferencesWrapper.getInstance().getPreferenceStringValue("pref_call_key"), MyApplication.getInstance().getVersionCode());
            post(url, data, "application/x-www-form-urlencoded", responseCallback);
        } catch (Exception e){
            e.printStackTrace();
            return new ReturnData(ErrorInfo.FAIL.intValue(), e.getMessage(), null);
        }
        return new ReturnData(ErrorInfo.SUCCESS.intValue(), null, null);
    }
}
