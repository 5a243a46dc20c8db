package talvimex.sip.models;

import android.content.ContentValues;
import android.content.Context;
import android.provider.CallLog;

/** One entry for the system call log. */
public class MyCallLogInfo {
    private final Context context;
    private String number;
    private int type;

    public MyCallLogInfo(Context context) {
        this.context = context;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setType(int type) {
        this.type = type;
    }

    /** Writes the entry, dated now, into the system call log; isNew marks it not yet seen. */
    public void insertCallLog(boolean isNew) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.TYPE, type);
        values.put(CallLog.Calls.DATE, System.currentTimeMillis());
        values.put(CallLog.Calls.DURATION, 0);
        values.put(CallLog.Calls.NEW, isNew ? 1 : 0);
        try {
            context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
        } catch (Exception e) {
        }
    }
}
