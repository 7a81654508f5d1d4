/*
 * Stand-in for the device-security (sofire) SDK, which no registry serves: gz(context) gives the
 * device-security id. Here it is a random id made on first use and kept in the app's preferences.
 */
package com.baidu.sofire.ac;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FH {
    public static synchronized String gz(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("sofire", Context.MODE_PRIVATE);
        String zid = prefs.getString("zid", null);
        if (zid == null) {
            zid = UUID.randomUUID().toString();
            prefs.edit().putString("zid", zid).apply();
        }
        return zid;
    }
}
