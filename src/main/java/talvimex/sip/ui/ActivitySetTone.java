/*
 * Lets the user pick the incoming-call ringtone. A tap opens the system ringtone picker, and
 * onActivityResult stores the chosen URI under pref_ringtone_key. showTone then renders that
 * preference as a title. An empty preference stands for the system default, both when it is shown
 * and when the picker returns no URI.
 */
package talvimex.sip.ui;

import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.solreren.hidecall.R;

import talvimex.sip.utils.CallBackPreferencesWrapper;
import talvimex.sip.utils.StringTools;

/**
 * 功能描述：用系统铃声选择器选择来电铃声，保存并显示
 */
public class ActivitySetTone extends MyBaseActivity implements View.OnClickListener {
    /**
     * Request code that onActivityResult matches to recognise the picker's answer.
     */
    private static final int REQUEST_PICK_TONE = 1;
    private TextView tvTone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_tone);
        viewInit();
        setMyTitle("来电铃声");
        tvTone = findViewById(R.id.tv_tone);
        // This is the screen's only click target, so onClick does not check the view id.
        findViewById(R.id.layout_choose_tone).setOnClickListener(this);
        showTone();
    }

    @Override
    protected void viewInit() {
        super.viewInit();
        showBackButton();
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "选择来电铃声");
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        String tone = CallBackPreferencesWrapper.getInstance().getPreferenceStringValue("pref_ringtone_key");
        // Preselects the saved tone in the picker; with nothing saved, no current tone is passed.
        if (!StringTools.isNull(tone)) {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(tone));
        }
        startActivityForResult(intent, REQUEST_PICK_TONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_TONE && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // A null picked URI is saved as an empty string, which showTone displays as the system
            // default.
            CallBackPreferencesWrapper.getInstance().setPreferenceStringValue("pref_ringtone_key", uri == null ? "" : uri.toString());
            showTone();
        }
    }

    private void showTone() {
        String tone = CallBackPreferencesWrapper.getInstance().getPreferenceStringValue("pref_ringtone_key");
        if (StringTools.isNull(tone)) {
            tvTone.setText("系统默认");
            return;
        }
        // When RingtoneManager cannot resolve the saved URI, the raw URI string is shown in place
        // of a title.
        Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse(tone));
        tvTone.setText(ringtone == null ? tone : ringtone.getTitle(this));
    }
}
