package talvimex.sip.utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The system call log. */
public class CallLogManager {

    /** Every entry, newest first, as rows with item_name (cached name, else the number) and item_number. */
    public static List<Map<String, String>> getAllCallLog(Context context) {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        try {
            Cursor c = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                    new String[] { CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER }, null, null, CallLog.Calls.DATE + " DESC");
            while (c.moveToNext()) {
                Map<String, String> row = new HashMap<String, String>();
                row.put("item_name", StringTools.isNull(c.getString(0)) ? c.getString(1) : c.getString(0));
                row.put("item_number", c.getString(1));
                list.add(row);
            }
            c.close();
        } catch (Exception e) {
        }
        return list;
    }

    public static void deleteCallLog(Context context, String where, String[] args) {
        context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, where, args);
    }

    /** Removes the entries of calls placed through the channel's access prefix. */
    public static void deleteWapCallLogs(Context context) {
        deleteCallLog(context, CallLog.Calls.NUMBER + " LIKE ?", new String[] { MyConfig.getPrefix() + "%" });
    }
}
