/*
 * Stand-in for the sign-in (passport) SDK, which no registry serves: a callback (GlobalCallback).
 */
package com.baidu.sapi2.callback;

import com.baidu.sapi2.SapiAccount;

public class GlobalCallback {
    public void onLoginStatusChange() {
    }

    public void onLogoutSuccess(SapiAccount account) {
    }

    public void onNeedInitPassSdk() {
    }
}
