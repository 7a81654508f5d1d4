/*
 * Stand-in for the sign-in (passport) SDK, which no registry serves: the result of a flow
 * (RealNameFaceIDResult), fields as the app reads them.
 */
package com.baidu.sapi2.result;

public class RealNameFaceIDResult extends SapiResult {
    public String callBackKey;
    public String authSid;
}
