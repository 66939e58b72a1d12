/*
 * Reads the device's ANDROID_ID from Settings.Secure through the context's content resolver.
 */
package com.lk.sdk;

import android.content.Context;
import android.provider.Settings;

public class Utils {

    // 设备唯一标识
    public static String id(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
