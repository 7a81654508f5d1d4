/*
 * Stand-in for the sign-in (passport) SDK, which no registry serves: a callback (OneKeyLoginCallback).
 */
package com.baidu.sapi2.callback;

import com.baidu.sapi2.result.OneKeyLoginResult;

public class OneKeyLoginCallback {
    public void available(OneKeyLoginResult result) {
    }

    public void unAvailable(OneKeyLoginResult result) {
    }

    public void onGuideProcess(OneKeyLoginResult result) {
    }

    public void onSuccess(OneKeyLoginResult result) {
    }

    public void onFail(OneKeyLoginResult result) {
    }
}
