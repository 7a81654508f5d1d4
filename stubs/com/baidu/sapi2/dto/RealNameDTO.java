/*
 * Stand-in for the sign-in (passport) SDK, which no registry serves: what a flow is asked
 * with (RealNameDTO).
 */
package com.baidu.sapi2.dto;

public class RealNameDTO {
    public String bduss;
    public String scene;
    public boolean needCbKey;
}
