/*
 * Holds one fixed integer layout resource id as a shared constant.
 */
package app.account;

final public class PassResIds {
    public static final int layoutId = 2131624099;
}
