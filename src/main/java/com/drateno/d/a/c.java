package com.drateno.d.a;

import android.util.Log;

/**
 * The ads bridge's log: b for debug, c for info lines; silent while logging is off.
 */
public class c {

    private static final String TAG = "Yodo1";
    private static boolean onLog = false;

    public static void setOnLog(boolean enable) {
        onLog = enable;
    }

    public static void b(String msg) {
        if (onLog) Log.d(TAG, msg);
    }

    public static void c(String msg) {
        if (onLog) Log.i(TAG, msg);
    }
}
