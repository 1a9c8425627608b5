package com.baidu.android.pushservice;

import android.content.Context;

/**
 * Stand-in for the Baidu push client (not served). It only tracks whether push work is running
 * for this app.
 */
public class PushManager {
    public static boolean working;

    public static void stopWork(Context context) {
        working = false;
    }
}
