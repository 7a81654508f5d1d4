/*
 * Stand-in for the Mobstat analytics SDK's StatService, which no registry serves: statistics are
 * not collected or sent here, so starting and authorizing have nothing to do.
 */
package com.baidu.mobstat;

import android.content.Context;

public class StatService {
    public static void start(Context context) {
    }

    public static void setAuthorizedState(Context context, boolean authorized) {
    }
}
