/*
 * Stand-in for the sign-in (passport) SDK, which no registry serves: a callback (SetPortraitCallback).
 */
package com.baidu.sapi2.callback;

import com.baidu.sapi2.result.SetPortraitResult;

public interface SetPortraitCallback extends SapiCallback<SetPortraitResult> {
    void onBdussExpired(SetPortraitResult result);
}
