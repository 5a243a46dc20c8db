/*
 * BaseService calls these on OkHttp's worker thread, not on the main thread.
 */
package cn.solreren.services;

/** 后台接口的应答：正文，或失败的说明。 */
public interface HttpThirdApiResponseCallback {
    void apiResponse(String url, String body);

    void apiResponse(String url, ReturnData data);
}
