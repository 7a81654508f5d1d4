/*
 * Stand-in for the sign-in (passport) SDK, which no registry serves: a callback (VerifyUserFaceIDCallback).
 */
package com.baidu.sapi2.callback;

import com.baidu.sapi2.result.SapiResult;

public interface VerifyUserFaceIDCallback {
    void onSuccess(SapiResult result);

    void onFailure(SapiResult result);
}
