/*
 * Stand-in for the sign-in (passport) SDK, which no registry serves: the result of a flow
 * (OneKeyLoginResult), fields as the app reads them.
 */
package com.baidu.sapi2.result;

public class OneKeyLoginResult extends SapiResult {
    public String sign;
    public boolean enable;
    public boolean hasHistory;
    public String encryptPhoneNum;
    public String operator;
}
