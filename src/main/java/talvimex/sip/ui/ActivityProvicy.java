/*
 * Shows the bundled privacy statement page from the app assets in a WebView under a fixed title.
 * JavaScript, DOM storage, database storage and geolocation are enabled, while file access and
 * password saving are turned off. Three named JavaScript interfaces are removed. The chrome client
 * grants geolocation to any origin that asks and leaves confirm dialogs to the default handling.
 */
package talvimex.sip.ui;

import android.content.Context;
import android.os.Bundle;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.solreren.hidecall.R;

public class ActivityProvicy extends MyBaseActivity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_provicy);
        viewInit();
        setMyTitle("隐私声明");
        webView = findViewById(R.id.webview);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setSavePassword(false);
        webView.clearCache(true);
        // These three interface names are removed from the WebView before any page loads.
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.clearHistory();

        // ---Geolocation
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The geolocation database lives in the app's private "database" directory.
        String geolocationDatabasePath = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        webView.getSettings().setGeolocationDatabasePath(geolocationDatabasePath);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsConfirm(WebView view, String url, String message,
                                       JsResult result) {
                super.onJsConfirm(view, url, message, result);
                return false;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissions.Callback callback) {
                // Location is allowed for every requesting origin without retaining the grant
                // (retain = false), so the prompt reaches this method again on later requests.
                callback.invoke(origin, true, false);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }
        });
        // The page is loaded from the APK's assets folder rather than from the network.
        webView.loadUrl("file:///android_asset/provicy/index.html");
    }

    @Override
    protected void viewInit() {
        super.viewInit();
        showBackButton();
    }

}
