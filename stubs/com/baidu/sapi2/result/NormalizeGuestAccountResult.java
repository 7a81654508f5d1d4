/*
 * Stand-in for the sign-in (passport) SDK, which no registry serves: the result of a flow
 * (NormalizeGuestAccountResult), fields as the app reads them.
 */
package com.baidu.sapi2.result;

public class NormalizeGuestAccountResult extends SapiResult {
    public boolean isAccountMerge;
    public int normalizeWay;

    public int getNormalizeWay() {
        return normalizeWay;
    }
}
