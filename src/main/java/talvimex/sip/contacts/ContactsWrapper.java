/*
 * Reads phone rows from the system contacts provider and folds them into one entry per contact,
 * sorted by the provider's sort key. A contact with more than one matching phone row keeps an
 * empty number. That empty number tells the caller to resolve the contact through
 * treatContactPickerPositiveResult, which either passes on the single number or lets the user
 * choose one. addContact instead hands a number to the system's contact editor.
 */
package talvimex.sip.contacts;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The device's contacts: one row a contact (contact_id, name, number, sort_key), in sort-key order. */
public class ContactsWrapper {
    private static final ContactsWrapper INSTANCE = new ContactsWrapper();
    /**
     * The column order here is what query reads by index: 0 is the contact id, 1 the name, 2 the
     * number and 3 the sort key.
     */
    private static final String[] PROJECTION = { Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.SORT_KEY_PRIMARY };

    public interface OnPhoneNumberSelected {
        void onTrigger(String number);
    }

    public static ContactsWrapper getInstance() {
        return INSTANCE;
    }

    public List<ContentValues> getAllContactsList(Context context) {
        return query(context, null, null);
    }

    /** Contacts whose name or number contains the filter. */
    public List<ContentValues> getContactsList(Context context, String filter) {
        // The filter is wrapped in % wildcards, so "138" matches any name or number containing it.
        // A % or _ in the filter also acts as a wildcard, and a null filter searches for the text
        // "null".
        String like = "%" + filter + "%";
        return query(context, Phone.DISPLAY_NAME + " LIKE ? OR " + Phone.NUMBER + " LIKE ?", new String[] { like, like });
    }

    /** A contact with several matching numbers shows none: picking it goes through treatContactPickerPositiveResult. */
    private List<ContentValues> query(Context context, String selection, String[] args) {
        List<ContentValues> list = new ArrayList<ContentValues>();
        Map<String, ContentValues> byId = new HashMap<String, ContentValues>();
        Cursor c = context.getContentResolver().query(Phone.CONTENT_URI, PROJECTION, selection, args, Phone.SORT_KEY_PRIMARY);
        while (c.moveToNext()) {
            // Later rows of a contact already seen only blank its number. For example, rows
            // 7→"111" and then 7→"222" leave one entry for contact 7 with number "". The map finds
            // them even when the rows are not adjacent.
            ContentValues row = byId.get(c.getString(0));
            if (row != null) {
                row.put("number", "");
                continue;
            }
            row = new ContentValues();
            row.put("contact_id", c.getString(0));
            row.put("name", c.getString(1));
            row.put("number", c.getString(2));
            row.put("sort_key", c.getString(3));
            byId.put(c.getString(0), row);
            list.add(row);
        }
        c.close();
        return list;
    }

    /** Opens the system's new-contact screen with the number filled in. */
    public void addContact(Context context, String number) {
        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
        context.startActivity(intent);
    }

    /** Passes on the contact's only number, or offers its numbers in a list. */
    public void treatContactPickerPositiveResult(Context context, String contactId, final OnPhoneNumberSelected listener) {
        final List<String> numbers = new ArrayList<String>();
        Cursor c = context.getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.NUMBER },
                Phone.CONTACT_ID + " = ?", new String[] { contactId }, null);
        while (c.moveToNext()) {
            numbers.add(c.getString(0));
        }
        c.close();
        // A contact with no numbers gets neither a callback nor a dialog.
        if (numbers.size() == 1) {
            listener.onTrigger(numbers.get(0));
        } else if (numbers.size() > 1) {
            new AlertDialog.Builder(context).setTitle("选择号码")
                    .setItems(numbers.toArray(new String[0]), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the tapped index into numbers, in the order the provider
                            // returned them.
                            listener.onTrigger(numbers.get(which));
                        }
                    }).show();
        }
    }
}
