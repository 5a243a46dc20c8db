package stubs.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;

/**
 * Stands in for the device's contacts provider (authority com.android.contacts: the ContactsContract
 * phone rows contact_id, display_name, data1 = number, sort_key) and call-log provider (authority
 * call_log: CallLog.Calls rows), which Robolectric lacks. One in-memory SQLite table each; runs and
 * tests register it with Robolectric.setupContentProvider(DeviceProvider.class, "com.android.contacts;call_log").
 */
public class DeviceProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id TEXT, display_name TEXT, data1 TEXT, sort_key TEXT)");
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, name TEXT, type INTEGER, date INTEGER, duration INTEGER, new INTEGER)");
        return true;
    }

    private static String table(Uri uri) {
        return CallLog.AUTHORITY.equals(uri.getAuthority()) ? "calls" : "phones";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return db.query(table(uri), projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(table(uri), selection, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("the app updates no contact or call-log row");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
