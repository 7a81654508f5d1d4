/*
 * Stand-in for the sign-in (passport) SDK, which no registry serves: a service call's callback.
 */
package com.baidu.sapi2.callback;

public interface SapiCallback<T> {
    void onStart();

    void onSuccess(T result);

    void onFailure(T result);

    void onFinish();
}
