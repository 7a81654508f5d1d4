/*
 * Stand-in for the sign-in (passport) SDK, which no registry serves: what a flow is asked
 * with (SetPortraitDTO).
 */
package com.baidu.sapi2.dto;

public class SetPortraitDTO {
    public String bduss;
    public byte[] file;
    public int portraitType;
}
