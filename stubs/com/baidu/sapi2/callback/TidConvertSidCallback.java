/*
 * Stand-in for the sign-in (passport) SDK, which no registry serves: a callback (TidConvertSidCallback).
 */
package com.baidu.sapi2.callback;

public interface TidConvertSidCallback {
    String tidConvertSid(String[] tids);
}
