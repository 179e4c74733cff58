/*
 * Stores and reads SDK values in a private preferences file named fy_sdk_data. The typed
 * SharedPreferences call is chosen from the runtime class of the value being saved, or of the
 * default being read.
 */
package com.jalveren.gamesdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's saved values (WeChat tokens and user), in one preferences file.
 */
public class SharedPreferencesUtil {
    private static final String FILE_NAME = "fy_sdk_data";

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void saveData(Context ctx, String key, Object data) {
        SharedPreferences.Editor editor = prefs(ctx).edit();
        // Integer, Boolean, Long and Float keep their types. Anything else is stored as its
        // toString text, and a null passes null to putString, which removes the key.
        if (data instanceof Integer) {
            editor.putInt(key, (Integer) data);
        } else if (data instanceof Boolean) {
            editor.putBoolean(key, (Boolean) data);
        } else if (data instanceof Long) {
            editor.putLong(key, (Long) data);
        } else if (data instanceof Float) {
            editor.putFloat(key, (Float) data);
        } else {
            editor.putString(key, data == null ? null : data.toString());
        }
        // apply writes to disk in the background and reports no failure, but a read right after it
        // already sees the new value.
        editor.apply();
    }

    /**
     * The saved value of the default's type, or the default when none is saved.
     */
    public static Object getData(Context ctx, String key, Object defValue) {
        SharedPreferences sp = prefs(ctx);
        // The default's class picks the getter, so it must match the saved type. For example,
        // reading a key saved as an Integer with a String default makes getString throw
        // ClassCastException.
        if (defValue instanceof Integer) {
            return sp.getInt(key, (Integer) defValue);
        } else if (defValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defValue);
        } else if (defValue instanceof Long) {
            return sp.getLong(key, (Long) defValue);
        } else if (defValue instanceof Float) {
            return sp.getFloat(key, (Float) defValue);
        }
        return sp.getString(key, (String) defValue);
    }

    /**
     * Clears every saved value.
     */
    public static void deleteData(Context ctx) {
        prefs(ctx).edit().clear().apply();
    }
}
