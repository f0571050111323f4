/*
 * Wraps the SDK's SharedPreferences so that getters read it directly while every put and remove
 * goes through one static editor, which is replaced only when Global returns a different
 * preferences object.
 */
package com.tencent.wns.client.data;

import android.content.SharedPreferences;

import com.tencent.base.Global;

/**
 * The SDK's own preferences. The put and remove calls share one editor, so a later commit()
 * (static or on the returned editor) writes every change made since the last one.
 */
public final class Option {

    private static SharedPreferences preferences = null;
    private static SharedPreferences.Editor editor = null;

    private Option() {
    }

    /**
     * Synchronized so that two threads cannot each create their own editor and split one set of
     * changes between them.
     */
    private static synchronized SharedPreferences.Editor edit() {
        SharedPreferences current = Global.getSharedPreferencesForWns();
        // A new preferences object (another context) needs a new editor.
        if (editor == null || preferences != current) {
            preferences = current;
            editor = current.edit();
        }
        return editor;
    }

    /**
     * Reads go to the preferences, not the editor, so a value put but not yet committed is not
     * returned here.
     */
    public static long getLong(String key, long defValue) {
        return Global.getSharedPreferencesForWns().getLong(key, defValue);
    }

    public static String getString(String key, String defValue) {
        return Global.getSharedPreferencesForWns().getString(key, defValue);
    }

    public static SharedPreferences.Editor putLong(String key, long value) {
        return edit().putLong(key, value);
    }

    public static SharedPreferences.Editor putString(String key, String value) {
        return edit().putString(key, value);
    }

    public static SharedPreferences.Editor remove(String key) {
        return edit().remove(key);
    }

    public static boolean commit() {
        return edit().commit();
    }
}
