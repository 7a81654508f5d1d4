/*
 * Stand-in for the utilities of the sign-in (passport) SDK, which no registry serves: the client
 * id is the app's device id.
 */
package com.baidu.sapi2.utils;

import android.content.Context;

import platform.common.device.util.cuid.CuidHelper;

public class SapiUtils {
    public static String getClientId(Context context) {
        return CuidHelper.getCuid(context);
    }
}
