/*
 * Stand-in for the sign-in (passport) SDK, which no registry serves: a callback (GetUserInfoCallback).
 */
package com.baidu.sapi2.callback;

import com.baidu.sapi2.result.GetUserInfoResult;

public interface GetUserInfoCallback extends SapiCallback<GetUserInfoResult> {
    void onBdussExpired(GetUserInfoResult result);
}
