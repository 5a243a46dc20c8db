/*
 * Builds backend addresses from a server base that is reread from preferences on each call. It
 * also hands out the fixed agent id and the content ids that are appended to those addresses.
 */
package cn.solreren.services;

import cn.solreren.hidecall.R;

import talvimex.sip.ui.MyApplication;
import talvimex.sip.utils.CallBackPreferencesWrapper;
import talvimex.sip.utils.StringTools;

/** 后台地址与代理、广告、内容编号。 */
public class ApiConfig {
    private static final String AGENT_ID = "1001";

    /** 运行和测试写入的 pref_server_url，未设置时用资源 server_url。 */
    public static String getServerUrl() {
        // Read on every call rather than cached, so a changed pref_server_url takes effect on the
        // next request.
        String url = CallBackPreferencesWrapper.getInstance().getPreferenceStringValue("pref_server_url");
        return StringTools.isNull(url) ? MyApplication.getContext().getString(R.string.server_url) : url;
    }

    /** 本应用只属一个代理，调用方一律传 false。 */
    public static String getAgentId(boolean flag) {
        return AGENT_ID;
    }

    public static String getDialerBannerId() {
        return "1";
    }

    public static String getNewsId() {
        return "2";
    }

    public static String getHelpId() {
        return "3";
    }

    public static String getProvicyId() {
        return "4";
    }

    public static String getProtocolId() {
        return "5";
    }

    /** 按编号取一条内容（AdItem），与 Banner 同一接口。 */
    public static String getContentUrl(String id) {
        // For example, getContentUrl(getHelpId()) ends in "getad.do?a=getone&adid=3"; a null id is
        // appended as the text "null".
        return getServerUrl() + "/agentpoint/webapi/getad.do?a=getone&adid=" + id;
    }

    public static String getServerPicUrl(String img) {
        // getServerPicUrl("a.png") gives the server base followed by "/upload/a.png".
        return getServerUrl() + "/upload/" + img;
    }
}
