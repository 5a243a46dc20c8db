package talvimex.sip.testing;

import android.content.ContentValues;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.provider.DeviceProvider;

/** The device's contacts and call log for runs and tests: the DeviceProvider stand-in and its rows. */
public final class DeviceData {
    /** Registers an empty stand-in as the contacts and call-log providers. */
    public static void register() {
        Robolectric.setupContentProvider(DeviceProvider.class, ContactsContract.AUTHORITY + ";" + CallLog.AUTHORITY);
    }

    /** One number of a contact; the same id again adds another. */
    public static void addContact(String contactId, String name, String sortKey, String number) {
        ContentValues v = new ContentValues();
        v.put(Phone.CONTACT_ID, contactId);
        v.put(Phone.DISPLAY_NAME, name);
        v.put(Phone.SORT_KEY_PRIMARY, sortKey);
        v.put(Phone.NUMBER, number);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Phone.CONTENT_URI, v);
    }

    /** A call-log entry; name is the cached contact name or null. */
    public static void addCall(String number, String name, long date) {
        ContentValues v = new ContentValues();
        v.put(CallLog.Calls.NUMBER, number);
        v.put(CallLog.Calls.CACHED_NAME, name);
        v.put(CallLog.Calls.DATE, date);
        RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
    }
}
