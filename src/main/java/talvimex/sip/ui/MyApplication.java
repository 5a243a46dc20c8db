/*
 * Keeps the running Application in a static field from onCreate onward, so code without a Context
 * can reach it, and adds API-level and version-code helpers.
 */
package talvimex.sip.ui;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class MyApplication extends Application {
    private static MyApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Until this runs, getInstance and getContext return null.
        instance = this;
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static boolean isCompatible(int sdk) {
        // For example, isCompatible(23) is true on an API 26 device and false on API 21.
        return Build.VERSION.SDK_INT >= sdk;
    }

    /** The manifest's versionCode. */
    public int getVersionCode() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Reports 0 when the package manager cannot find this package.
            return 0;
        }
    }
}
