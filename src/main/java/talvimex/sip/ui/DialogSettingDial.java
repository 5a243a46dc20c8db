/*
 * Dialog with two radio groups whose buttons carry their stored preference value as a view tag. On
 * open, check selects the button whose tag equals the saved value. OK writes each group's checked
 * tag back, then dismisses. Closing the dialog any other way saves nothing.
 */
package talvimex.sip.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.RadioGroup;

import cn.solreren.hidecall.R;

import talvimex.sip.utils.CallBackPreferencesWrapper;

/**
 * 功能描述：拨号方式（"1" 回拨、"3" 每次询问、"4" 按网络）和回拨接听方式（"0" 手动、"1"/"2" 两种自动接听）。
 * 每个选项的 tag 是它保存的值。
 */
public class DialogSettingDial extends Dialog {
    private static final String KEY_DIAL = "pref_choose_dial_system_key";
    private static final String KEY_ANSWER = "pref_choose_dialcallback_answer_key";

    public DialogSettingDial(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_setting_dial);
        final RadioGroup rgDial = findViewById(R.id.rg_dial_mode);
        final RadioGroup rgAnswer = findViewById(R.id.rg_answer_mode);
        check(rgDial, KEY_DIAL);
        check(rgAnswer, KEY_ANSWER);
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save(rgDial, KEY_DIAL);
                save(rgAnswer, KEY_ANSWER);
                dismiss();
            }
        });
    }

    private static void check(RadioGroup group, String key) {
        // Finds the button by tag equality with the saved string, then checks it by its id.
        group.check(group.findViewWithTag(CallBackPreferencesWrapper.getInstance().getPreferenceStringValue(key)).getId());
    }

    private static void save(RadioGroup group, String key) {
        // Stores the checked button's tag as is, so the saved value is whatever tag the layout
        // assigns, e.g. "3" for asking each time.
        CallBackPreferencesWrapper.getInstance().setPreferenceStringValue(key, (String) group.findViewById(group.getCheckedRadioButtonId()).getTag());
    }
}
