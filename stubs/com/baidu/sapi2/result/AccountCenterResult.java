/*
 * Stand-in for the sign-in (passport) SDK, which no registry serves: the result of a flow
 * (AccountCenterResult), fields as the app reads them.
 */
package com.baidu.sapi2.result;

public class AccountCenterResult extends SapiResult {
    public String preSetUserName;
    public String encryptedId;
    public boolean isAccountDestory;
    public boolean isAccountFreeze;

    /** Tells the page that the client login it asked for succeeded; no page is open here. */
    public void loginSuc() {
    }
}
