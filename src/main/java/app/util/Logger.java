/*
 * Every method has an empty body, so calls such as StatisticUploader's info and warn produce no
 * output and their arguments are dropped.
 */
package app.util;

@Deprecated
public class Logger {

    @Deprecated
    public static void info(String tag,String info) {
    }

    @Deprecated
    public static void verbose(String tag,String info) {
    }

   @Deprecated
    public static void error(String tag,String info, Throwable e) {
    }

    @Deprecated
    public static void debug(String tag, String info) {
    }

    @Deprecated
    public static void warn(String tag,String info, Throwable e) {
    }

}
