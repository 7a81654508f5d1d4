/*
 * Stand-in for the sign-in (passport) SDK, which no registry serves: its context, which
 * names the current account (the manager's session).
 */
package com.baidu.sapi2;

public class SapiContext {
    private static final SapiContext INSTANCE = new SapiContext();

    public static SapiContext getInstance() {
        return INSTANCE;
    }

    public SapiAccount getCurrentAccount() {
        return SapiAccountManager.getInstance().getSession();
    }
}
