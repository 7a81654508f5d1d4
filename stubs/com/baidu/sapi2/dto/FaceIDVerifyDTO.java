/*
 * Stand-in for the sign-in (passport) SDK, which no registry serves: what a flow is asked
 * with (FaceIDVerifyDTO).
 */
package com.baidu.sapi2.dto;

public class FaceIDVerifyDTO {
    public String livingUname;
    public String subpro;
    public String businessSence;
    public String bduss;
}
