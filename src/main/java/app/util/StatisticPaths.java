/*
 * Supplies the statistics folder inside the app's internal files directory, a fixed app id string,
 * and a boxed zero.
 */
package app.util;

import android.content.Context;

import java.io.File;

public class StatisticPaths {
    public final static Long ZERO = 0L;

    public static File getStatisticsDir(Context context) {
        return new File(context.getFilesDir(), "abstatistic");
    }
    public static String getStatisticsAppId() {
        return "1234";
    }
}
