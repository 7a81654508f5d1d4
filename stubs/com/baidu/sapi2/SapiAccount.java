/*
 * Stand-in for the sign-in (passport) SDK, which no registry serves: a signed-in account
 * with the fields and getters the app reads.
 */
package com.baidu.sapi2;

public class SapiAccount {
    public String uid;
    public String displayname;
    public String username;
    public String email;
    public String phone;
    public String bduss;
    public String app;
    public String ptoken;
    public String portrait;
    public boolean guestAccount;

    public String getPtoken() {
        return ptoken;
    }

    public String getSocialPortrait() {
        return portrait;
    }

    public String getCompletePortrait() {
        return portrait;
    }

    public boolean isGuestAccount() {
        return guestAccount;
    }
}
