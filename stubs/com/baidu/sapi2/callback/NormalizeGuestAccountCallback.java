/*
 * Stand-in for the sign-in (passport) SDK, which no registry serves: a callback (NormalizeGuestAccountCallback).
 */
package com.baidu.sapi2.callback;

import com.baidu.sapi2.result.NormalizeGuestAccountResult;

public interface NormalizeGuestAccountCallback {
    void onSuccess(NormalizeGuestAccountResult result);

    void onFailure(NormalizeGuestAccountResult result);
}
