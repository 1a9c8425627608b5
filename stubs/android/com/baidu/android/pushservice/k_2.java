package com.baidu.android.pushservice;

import android.content.SharedPreferences;

/**
 * Stand-in helper beside the Baidu push stand-in: only the preference helper the app calls.
 */
public class k_2 {

    /**
     * Stores a string preference under key, committing it right away.
     */
    public static void a(SharedPreferences preferences, String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }
}
