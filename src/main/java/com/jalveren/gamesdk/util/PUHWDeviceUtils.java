package com.jalveren.gamesdk.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Reads the application's meta-data from the manifest.
 */
public class PUHWDeviceUtils {
    private static final String TAG = "PUHWDeviceUtils";

    /**
     * A meta-data value given as text; null for one that aapt stored as a number.
     */
    public static String getMetaData(Context ctx, String key) {
        Bundle metaData = metaData(ctx);
        // Bundle.getString returns null for a value of another type, such as an Integer, as well
        // as for a missing key.
        return metaData == null ? null : metaData.getString(key);
    }

    /**
     * Any meta-data value as text, so a channel id such as 396, stored as a number, reads "396".
     */
    public static String getMetaData2(Context ctx, String key) {
        Bundle metaData = metaData(ctx);
        Object value = metaData == null ? null : metaData.get(key);
        // Integer 396 becomes "396" and Boolean true becomes "true". Both readers return null when
        // the manifest has no meta-data.
        return value == null ? null : String.valueOf(value);
    }

    private static Bundle metaData(Context ctx) {
        try {
            return ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "no application info", e);
            return null;
        }
    }
}
