/*
 * Stand-in for the sign-in (passport) SDK, which no registry serves: the result of a flow
 * (SetPortraitResult), fields as the app reads them.
 */
package com.baidu.sapi2.result;

public class SetPortraitResult extends SapiResult {
    public String portraitHttps;
    public String portraitSign;
}
