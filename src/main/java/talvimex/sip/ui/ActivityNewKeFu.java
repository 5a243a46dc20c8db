/*
 * Screen that shows a web customer-service chat page in a WebView, with JavaScript and DOM storage
 * on and the page title copied into the header. The chat URL carries the username, app name and
 * device brand as a JSON object, URI-encoded into its customer parameter. A WebChromeClient asks
 * the user in a dialog before granting the page location, microphone or camera access. It also
 * sends file requests to the system chooser, and onActivityResult returns the picked file through
 * the stored callback. App-market links go to WebJumpUtil instead of loading in the view.
 */
package talvimex.sip.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.solreren.hidecall.R;
import cn.solreren.services.GsonTools;

import java.util.HashMap;
import java.util.Map;

import talvimex.sip.ui.utils.WebJumpUtil;
import talvimex.sip.utils.CallBackPreferencesWrapper;

public class ActivityNewKeFu extends MyBaseActivity {
    ProgressWebView webView;
    TextView title;
    /**
     * Starts this screen from the given context.
     */
    public static void start(Context context){
        context.startActivity(new Intent(context, ActivityNewKeFu.class));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_kefu);
        viewInit();
        webView = findViewById(R.id.web_view);
        title = findViewById(R.id.tv_title);
        // The back icon closes the screen.
        findViewById(R.id.iv_back).setOnClickListener(v -> finish());
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setBackgroundColor(Color.parseColor("#ffffff"));
        webView.setWebChromeClient(new MyWebChromeClient());

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        // File URLs may not reach other file URLs or other origins, while plain file access stays
        // on.
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setDomStorageEnabled(true);// 设置是否开启本地DOM存储
        webSettings.setAllowFileAccess(true);// 允许访问文件
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        // Lets plain-HTTP subresources load inside HTTPS pages.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // After each page finishes, the header shows that page's title.
                title.setText(view.getTitle());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // On the first page start only, the same URL is loaded again; isLoadUrl stops this
                // on later starts.
                syncCookie(url);
                if(!isLoadUrl){
                    isLoadUrl = true;
                    view.loadUrl(url);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(url.startsWith("market://details?id=")){
                    WebJumpUtil.openAppMarket(view.getContext(),url.replace("market://details?id=", ""));
                    return true;
                }else{
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }
        });
        // Registers this activity on the page as a JavaScript object named biubiu.
        webView.addJavascriptInterface(this, "biubiu");
        webView.setLongClickable(true);
        webView.setScrollbarFadingEnabled(true);
        webView.setDrawingCacheEnabled(true);
        webView.loadUrl(getUrl());
    }

    @Override
    protected void viewInit() {
        super.viewInit();
        showBackButton();
    }

    public String getUrl(){
        Map<String, String> customer = new HashMap<>();
        // The map keys become JSON field names the chat page receives; HashMap gives no fixed
        // field order in the JSON.
        customer.put("用户名", CallBackPreferencesWrapper.getInstance().getUsername());
        customer.put("APP名称",getString(cn.solreren.services.R.string.app_name));
        customer.put("手机",android.os.Build.BRAND);

        String serviceUrl="https://article.uubook.cn/chat.html?" ;
        String channelId = "YOUR_CHANNEL_ID";
        // Uri.encode escapes the JSON braces, quotes and non-ASCII keys so the whole object stays
        // one query value.
        String url = serviceUrl+"channelId="+channelId+"&customer="+ Uri.encode(GsonTools.toJson(customer));
        Log.e("url===",url);
        return url;
    }

    private void syncCookie(String url) {
        CookieManager.getInstance().flush();
    }

    /**
     * Holds the WebView's file callback from onShowFileChooser until onActivityResult; request
     * code 100 ties the result to that chooser.
     */
    ValueCallback<Uri[]> filePathCallback;
    int REQUEST_SELECT_FILE = 100;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results for other request codes, or when no chooser is waiting, are left alone.
        if (requestCode != REQUEST_SELECT_FILE || filePathCallback == null) {
            return;
        }

        // On cancel or with no data, null goes to the page, which the WebView treats as no file
        // chosen.
        if (intent == null || resultCode != Activity.RESULT_OK) {
            filePathCallback.onReceiveValue(null);
            return;
        }

        // Wraps the one returned Uri in the array the WebView expects, then clears the callback so
        // it is answered only once.
        Uri[] results = new Uri[]{intent.getData()};
        filePathCallback.onReceiveValue(results);
        filePathCallback = null;
    }
    /**
     * Linear scan using equals; it looks for a resource name in a permission request's resource
     * list.
     */
    public boolean containsString(String [] array, String element) {
        for (String i: array) {
            if (i.equals(element)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Guards the one-time reload in onPageStarted and stays true for the life of the screen.
     */
    Boolean isLoadUrl = false;

    class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Allow grants location to this origin and deny refuses it; the final false means the
            // choice is not kept.
            askUser(origin + " 请求获取您的位置，是否允许？", () -> callback.invoke(origin, true, false),
                    () -> callback.invoke(origin, false, false));
        }

        // 网页请求的位置、摄像头、麦克风等权限，须经用户同意
        private void askUser(String msg, final Runnable allow, final Runnable deny) {
            // OK runs allow and Cancel runs deny; closing the dialog with back or an outside touch
            // also runs deny through the cancel listener.
            TalvimexDialog2 dialog = new TalvimexDialog2(ActivityNewKeFu.this, new TalvimexDialog.TalvimexDialogListener() {
                @Override
                public void onOkClick() {
                    allow.run();
                }

                @Override
                public void onCancelClick() {
                    deny.run();
                }
            }, "权限请求", msg, true, true);
            dialog.setOnCancelListener(d -> deny.run());
            dialog.show();
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }
        @Override
        public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> callback, FileChooserParams fileChooserParams) {
            // Stored before the chooser starts so onActivityResult can answer it; if no app
            // handles the intent, the page gets null at once and false is returned.
            filePathCallback = callback;
            Intent intent = fileChooserParams.createIntent();
            try {
                startActivityForResult(intent, REQUEST_SELECT_FILE);
            } catch (ActivityNotFoundException e) {
                callback.onReceiveValue(null);
                return false;
            }
            return true;
        }


        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            // Dialogs must be shown on the UI thread, so the decision is posted there.
            runOnUiThread(() -> {
                // Only https origins are considered; any other origin is denied at once.
                if (request.getOrigin().toString().startsWith("https://")) {
                    // Microphone use first needs the app's own RECORD_AUDIO runtime permission; if
                    // that is missing, the system prompt opens with request code 0 and the page
                    // request gets no answer here.
                    if (containsString(request.getResources(), "android.webkit.resource.AUDIO_CAPTURE")) {
                        //我们需要去检查运行时所需的权限
                        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                            //因为缺少权限，所以请求用户授权
                            String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO};
                            requestPermissions(permissions, 0);
                        } else {
                            askUser(request.getOrigin() + " 请求使用麦克风，是否允许？", () -> request.grant(request.getResources()), request::deny);
                        }
                    } else {
                        // Any other resource set, such as video capture, gets a camera prompt, and
                        // OK grants the full requested resource list.
                        askUser(request.getOrigin() + " 请求使用摄像头等设备，是否允许？", () -> request.grant(request.getResources()), request::deny);
                    }
                } else {
                    request.deny();
                }
            });
        }
    }
    class KeyInfo {
        public String key;
        public String val;
        public KeyInfo(String k, String v) {
            key = k;
            val = v;
        }
    }
}
