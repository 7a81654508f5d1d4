/*
 * Stand-in for the sign-in (passport) SDK, which no registry serves: a callback (AccountCenterCallback).
 */
package com.baidu.sapi2.callback;

import com.baidu.sapi2.result.AccountCenterResult;

public class AccountCenterCallback {
    public void onFinish(AccountCenterResult result) {
    }

    public void onSocialBind(String type) {
    }

    public void onBdussChange() {
    }
}
