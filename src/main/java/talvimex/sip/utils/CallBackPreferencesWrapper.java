/*
 * Gives one shared access point to the default SharedPreferences of the application context, with
 * a default per key for string and boolean reads and writes done through apply. The phone number,
 * username and password are plain string keys built on these calls. It also reads the current
 * mobile network type from the telephony service.
 */
package talvimex.sip.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import talvimex.sip.ui.MyApplication;

/** 应用的默认 SharedPreferences，每次取用当前应用的那一份。 */
public class CallBackPreferencesWrapper {
    /**
     * Has no fields, so the single instance carries no state of its own.
     */
    private static final CallBackPreferencesWrapper INSTANCE = new CallBackPreferencesWrapper();

    public static CallBackPreferencesWrapper getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext());
    }

    /** 缺省为 ""；拨号方式缺省 "1"（回拨），接听方式缺省 "0"（手动）。 */
    public String getPreferenceStringValue(String key) {
        String def = "";
        if ("pref_choose_dial_system_key".equals(key)) {
            def = "1";
        } else if ("pref_choose_dialcallback_answer_key".equals(key)) {
            def = "0";
        }
        // A stored value wins over the default; a key saved as "" reads back as "", not as the
        // default.
        return prefs().getString(key, def);
    }

    public void setPreferenceStringValue(String key, String value) {
        // apply updates the in-memory copy at once and writes to disk in the background, so a read
        // made right after this already sees the new value.
        prefs().edit().putString(key, value).apply();
    }

    /** 缺省为 false；写入系统通话记录缺省为 true。 */
    public boolean getPreferenceBooleanValue(String key) {
        // The default is the result of the key comparison, so it is true for exactly one key and
        // false for all others.
        return prefs().getBoolean(key, "integrate_with_native_calllogs".equals(key));
    }

    public void setPreferenceBooleanValue(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public String getPhoneNumber() {
        return getPreferenceStringValue("pref_phone_number");
    }

    public void setPhoneNumber(String value) {
        setPreferenceStringValue("pref_phone_number", value);
    }

    public String getUsername() {
        return getPreferenceStringValue("pref_username");
    }

    public void setUsername(String value) {
        setPreferenceStringValue("pref_username", value);
    }

    public String getPassword() {
        return getPreferenceStringValue("pref_password");
    }

    public void setPassword(String value) {
        setPreferenceStringValue("pref_password", value);
    }

    /** 当前移动网络类型（TelephonyManager.NETWORK_TYPE_*）；没有读取电话状态的权限时为 UNKNOWN。 */
    public int getNetWorkType() {
        // Asked for on every call, so the answer follows the current network rather than a cached
        // one.
        TelephonyManager tm = (TelephonyManager) MyApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        try {
            return tm.getNetworkType();
        } catch (SecurityException e) {
            return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
    }
}
