/*
 * Stand-in for the device-security SDK (Helios), which no registry serves: its app-scoped id (aid)
 * is the device id of CuidHelper.
 */
package platform.common.helios;

import android.content.Context;

import platform.common.device.util.cuid.CuidHelper;

public class Helios {
    private final Context context;

    private Helios(Context context) {
        this.context = context;
    }

    public static Helios getInstance(Context context) {
        return new Helios(context.getApplicationContext());
    }

    public String getAid() {
        return CuidHelper.getCuid(context);
    }
}
