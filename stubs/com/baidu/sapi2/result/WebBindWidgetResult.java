/*
 * Stand-in for the sign-in (passport) SDK, which no registry serves: the result of the bind
 * widget page.
 */
package com.baidu.sapi2.result;

public class WebBindWidgetResult extends SapiResult {
    /** Tells the page that the client login it asked for succeeded; no page is open here. */
    public void loginSuc() {
    }
}
