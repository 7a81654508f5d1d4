/*
 * Stand-in for the sign-in (passport) SDK, which no registry serves: the result of a flow
 * (FaceLoginStatusResult), fields as the app reads them.
 */
package com.baidu.sapi2.result;

public class FaceLoginStatusResult extends SapiResult {
    public boolean faceLoginSwitch;
    public int status;
    public String livingUname;
    public String authsid;
    public String authWidgetURL;
}
