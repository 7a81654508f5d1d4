/*
 * Stand-in for the sign-in (passport) SDK, which no registry serves: a page parameter.
 */
package com.baidu.sapi2.dto;

public class PassNameValuePair {
    public final String name;
    public final String value;

    public PassNameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
