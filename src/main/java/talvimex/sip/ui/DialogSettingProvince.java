/*
 * Province picker that saves the chosen setting_provinces entry under pref_province_key, checking
 * no row while nothing is saved.
 */
package talvimex.sip.ui;

import android.content.Context;

import cn.solreren.hidecall.R;

/**
 * 功能描述：设置号码归属地（省份）
 */
public class DialogSettingProvince extends DialogSettingList {
    public DialogSettingProvince(Context context) {
        super(context, "设置归属地", R.array.setting_provinces, "pref_province_key", -1);
    }
}
