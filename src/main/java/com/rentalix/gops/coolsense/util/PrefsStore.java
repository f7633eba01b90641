package com.rentalix.gops.coolsense.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Every value lives in the one preferences file "mightyTIMER".
 */
public final class PrefsStore {

    public PrefsStore() {
    }

    /**
     * A missing key reads as 0, so a stored 0 and an unset key look the same.
     */
    public static long getLong(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences("mightyTIMER", Context.MODE_PRIVATE);
        return prefs.getLong(key, 0L);
    }

    public static void putString(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("mightyTIMER", Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // Boolean keys are trimmed and lower-cased here and in getBoolean, so "Foo " and "foo"
        // hit one entry; string and long keys are case-sensitive as given. A null key throws.
        key = key.trim().toLowerCase();
        SharedPreferences.Editor editor = context.getSharedPreferences("mightyTIMER", Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static boolean putLong(Context context, String key, long value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("mightyTIMER", Context.MODE_PRIVATE).edit();
        editor.putLong(key, value);
        // apply() writes in the background, so the true result does not mean the value has reached
        // disk.
        editor.apply();
        return true;
    }

    public static String getString(Context context, String key, String defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences("mightyTIMER", Context.MODE_PRIVATE);
        return prefs.getString(key, defaultValue);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        key = key.trim().toLowerCase();
        SharedPreferences prefs = context.getSharedPreferences("mightyTIMER", Context.MODE_PRIVATE);
        return prefs.getBoolean(key, defaultValue);
    }
}
