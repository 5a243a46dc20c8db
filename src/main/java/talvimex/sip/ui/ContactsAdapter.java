/*
 * Binds contact rows from ContentValues (contact_id, name, number) into recycled row views. At
 * construction it gives the alphabet bar a map from each initial to the lowest row position
 * carrying it.
 */
package talvimex.sip.ui;

import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.solreren.hidecall.R;
import talvimex.sip.ui.utils.QuickAlphabeticBar;

/** Contact rows (name, number); gives the alphabet bar the first row of each initial. */
public class ContactsAdapter extends BaseUserAdapter<ContentValues> {

    public static class ViewHolder {
        public String contactId;
        public TextView name;
        public TextView number;
    }

    public ContactsAdapter(Context context, List<ContentValues> list, QuickAlphabeticBar alpha, EditText searchView) {
        super(context, list);
        Map<String, Integer> indexer = new HashMap<String, Integer>();
        // Walking backwards lets earlier rows overwrite later ones, leaving the lowest position
        // for each initial. For example, sort keys "an", "ao" and "bi" at rows 0, 1 and 2 give
        // B→2, then A→1, then A→0.
        for (int i = list.size() - 1; i >= 0; i--) {
            String key = list.get(i).getAsString("sort_key");
            // A null or empty sort key counts as "#".
            String initial = key == null || key.length() == 0 ? "#" : key.substring(0, 1).toUpperCase();
            // An initial found in LETTERS at position 0, or not found at all, is filed under "#".
            indexer.put(QuickAlphabeticBar.LETTERS.indexOf(initial) > 0 ? initial : "#", i);
        }
        alpha.setAlphaIndexer(indexer);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only fresh rows inflate and cache their text views in a ViewHolder tag; recycled views
        // reuse the holder.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.contacts_list_item3, parent, false);
            holder = new ViewHolder();
            holder.name = convertView.findViewById(R.id.friend_name);
            holder.number = convertView.findViewById(R.id.friend_number);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ContentValues row = getItem(position);
        // The contact id is refreshed in the holder on every bind, since recycled views move
        // between contacts.
        holder.contactId = row.getAsString("contact_id");
        holder.name.setText(row.getAsString("name"));
        holder.number.setText(row.getAsString("number"));
        return convertView;
    }
}
