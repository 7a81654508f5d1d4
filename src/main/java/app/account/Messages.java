/*
 * A single shared constant, so every account flow that reports this state shows the same text.
 */
package app.account;

/**
 * Toast texts shown by the account flows.
 */
final public class Messages {
    public static final String FACE_LOGIN_ALREADY_ON = "刷脸登录已开启";
}
