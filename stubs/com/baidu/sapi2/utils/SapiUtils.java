/*
 * Stand-in for the sign-in (passport) SDK, which no registry serves's utilities: the client id
 * is the device's Android id.
 */
package com.baidu.sapi2.utils;

import android.content.Context;
import android.provider.Settings;

public class SapiUtils {
    public static String getClientId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
