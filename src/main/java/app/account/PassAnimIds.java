/*
 * Integer animation resource ids; the plugin applies the open and exit ids when the caller asks
 * for animation style 2.
 */
package app.account;

final public class PassAnimIds {
    public static final int reopenAnimId = 2130771993;
    public static final int exitAnimId = 2130772005;
    public static final int openAnimId = 2130771980;
}
