/*
 * Writes debug and info lines to logcat, tagged with the given class's simple name, e.g.
 * "ActivityLogin".
 */
package cn.solreren.services;

import android.util.Log;

/** 以类名为标签写日志。 */
public class LogTools {
    public static void debug(Class<?> cls, String msg) {
        Log.d(cls.getSimpleName(), msg);
    }

    public static void info(Class<?> cls, String msg) {
        Log.i(cls.getSimpleName(), msg);
    }
}
