/*
 * Sends asynchronous GET and POST requests through one shared OkHttp client. A 2xx body goes to
 * the callback's String overload; a network error or a non-2xx status goes to its ReturnData
 * overload with code FAIL. Both callbacks run on OkHttp's worker thread, so callers must switch to
 * the main thread before touching views.
 */
package cn.solreren.services;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 后台接口的 HTTP 基础：以 "/" 开头的地址接在 ApiConfig.getServerUrl() 之后。
 * 应答正文交给 apiResponse(url, String)，失败交给 apiResponse(url, ReturnData)，都在 OkHttp 的线程上。
 */
public class BaseService {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    /**
     * Starts as the shared static client; it is protected so a subclass can swap in its own.
     */
    protected OkHttpClient mHttpClient = CLIENT;

    public void get(String url, HttpThirdApiResponseCallback cb) {
        send(url, new Request.Builder().url(fullUrl(url)).build(), cb);
    }

    public void post(String url, String body, String contentType, HttpThirdApiResponseCallback cb) {
        RequestBody requestBody = RequestBody.create(MediaType.parse(contentType), body);
        send(url, new Request.Builder().url(fullUrl(url)).post(requestBody).build(), cb);
    }

    private static String fullUrl(String url) {
        // "/news" becomes the server base plus "/news"; an address not starting with "/" is used
        // as given.
        return url.startsWith("/") ? ApiConfig.getServerUrl() + url : url;
    }

    private void send(final String url, Request request, final HttpThirdApiResponseCallback cb) {
        mHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The callback receives the caller's url, not the expanded one.
                cb.apiResponse(url, new ReturnData(ErrorInfo.FAIL.intValue(), e.getMessage(), null));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (response.isSuccessful()) {
                        cb.apiResponse(url, response.body().string());
                    } else {
                        cb.apiResponse(url, new ReturnData(ErrorInfo.FAIL.intValue(), "HTTP " + response.code(), null));
                    }
                } finally {
                    // Closing in finally releases the connection even when the callback throws.
                    response.close();
                }
            }
        });
    }
}
