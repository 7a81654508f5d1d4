/*
 * Stand-in for the sign-in (passport) SDK, which no registry serves: a callback (WebBindWidgetCallback).
 */
package com.baidu.sapi2.callback;

import com.baidu.sapi2.result.WebBindWidgetResult;

public interface WebBindWidgetCallback {
    void onFinish(WebBindWidgetResult result);
}
