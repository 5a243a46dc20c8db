/*
 * Channel picker that saves the chosen setting_tc_names entry under MyConfig.PREF_TC_KEY, checking
 * the first channel while nothing is saved.
 */
package talvimex.sip.ui;

import android.content.Context;

import cn.solreren.hidecall.R;

import talvimex.sip.utils.MyConfig;

/**
 * 功能描述：选择拨号通道，其接入号由 MyConfig 加在被叫号码前
 */
public class DialogSettingTC extends DialogSettingList {
    public DialogSettingTC(Context context) {
        super(context, "拨号通道", R.array.setting_tc_names, MyConfig.PREF_TC_KEY, 0);
    }
}
