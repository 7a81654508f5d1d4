/*
 * Stand-in for the sign-in (passport) SDK, which no registry serves: a callback (AccountRealNameCallback).
 */
package com.baidu.sapi2.callback;

import com.baidu.sapi2.result.AccountRealNameResult;

public class AccountRealNameCallback {
    public void onFinish(AccountRealNameResult result) {
    }
}
