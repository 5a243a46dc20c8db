/*
 * Builds a single-choice ListView from a string array. The constructor works out which row to
 * pre-check, and a tap saves that row's text under the key and closes the dialog.
 */
package talvimex.sip.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Arrays;

import talvimex.sip.utils.CallBackPreferencesWrapper;

/**
 * A choice from a string-array, saved under a preference key; the saved choice (or the default
 * index when nothing is saved) is shown checked.
 */
class DialogSettingList extends Dialog {
    DialogSettingList(Context context, String title, int arrayId, final String key, int defIndex) {
        super(context);
        setTitle(title);
        final String[] items = context.getResources().getStringArray(arrayId);
        ListView listView = new ListView(context);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, items));
        // The larger of the saved value's position and defIndex is checked. With nothing saved,
        // indexOf gives -1, so defIndex 0 checks the first row and defIndex -1 checks none.
        int index = Math.max(Arrays.asList(items).indexOf(CallBackPreferencesWrapper.getInstance().getPreferenceStringValue(key)), defIndex);
        if (index >= 0) {
            listView.setItemChecked(index, true);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item text itself is stored, not its position, so renaming an array entry
                // leaves older saved values matching no row.
                CallBackPreferencesWrapper.getInstance().setPreferenceStringValue(key, items[position]);
                dismiss();
            }
        });
        setContentView(listView);
    }
}
