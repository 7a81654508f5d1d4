/*
 * Stand-in for the sign-in (passport) SDK, which no registry serves: the result of a flow
 * (AccountRealNameResult), fields as the app reads them.
 */
package com.baidu.sapi2.result;

public class AccountRealNameResult extends SapiResult {
    public String callbackkey;
    public boolean juniorRealNameSuc;
    public boolean seniorRealNameSuc;
}
