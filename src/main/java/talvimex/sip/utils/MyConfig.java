package talvimex.sip.utils;

import android.content.res.Resources;

import cn.solreren.hidecall.R;

import java.util.Arrays;

import talvimex.sip.ui.MyApplication;

public class MyConfig {
    /** The chosen channel's name (DialogSettingTC); none saved means the first channel. */
    public static final String PREF_TC_KEY = "pref_tc_key";

    /** The chosen channel's access prefix. */
    public static String getPrefix() {
        Resources res = MyApplication.getContext().getResources();
        int index = Arrays.asList(res.getStringArray(R.array.setting_tc_names))
                .indexOf(CallBackPreferencesWrapper.getInstance().getPreferenceStringValue(PREF_TC_KEY));
        return res.getStringArray(R.array.setting_tc_prefixes)[Math.max(index, 0)];
    }

    /** The number to dial through the chosen channel: its access prefix, then the number. */
    public static String get96Number(String number) {
        return getPrefix() + number;
    }
}
