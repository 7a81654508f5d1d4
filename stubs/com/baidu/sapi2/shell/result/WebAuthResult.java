/*
 * Stand-in for the sign-in (passport) SDK, which no registry serves: the result of a web
 * sign-in page.
 */
package com.baidu.sapi2.shell.result;

import com.baidu.sapi2.result.SapiResult;

public class WebAuthResult extends SapiResult {
    public String loginType;

    public String getLoginType() {
        return loginType;
    }

    /** Closes the sign-in page; no page is open here. */
    public void finishActivity() {
    }
}
