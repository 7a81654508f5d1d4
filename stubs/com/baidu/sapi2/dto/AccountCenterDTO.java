/*
 * Stand-in for the sign-in (passport) SDK, which no registry serves: what a flow is asked
 * with (AccountCenterDTO).
 */
package com.baidu.sapi2.dto;

import java.util.ArrayList;
import java.util.List;

public class AccountCenterDTO {
    public static final String REFER_ACCOUNT_CENTER = "account_center";
    public static final String REFER_ACCOUNT_CHECK = "account_check";
    public static final PassNameValuePair HIDE_PERSONAL_DATA = new PassNameValuePair("hidePersonalData", "1");
    public static final PassNameValuePair HIDE_REAL_NAME = new PassNameValuePair("hideRealName", "1");

    public String bduss;
    public String refer;
    public boolean handleLogin;
    public List<PassNameValuePair> paramsList = new ArrayList<>();
}
