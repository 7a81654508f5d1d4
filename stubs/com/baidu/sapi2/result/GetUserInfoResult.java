/*
 * Stand-in for the sign-in (passport) SDK, which no registry serves: the result of a flow
 * (GetUserInfoResult), fields as the app reads them.
 */
package com.baidu.sapi2.result;

public class GetUserInfoResult extends SapiResult {
    public String username;
    public String displayname;
    public String uid;
    public String secureMobile;
    public String secureEmail;
    public String portrait;
    public String portraitHttps;
    public String portraitSign;
}
