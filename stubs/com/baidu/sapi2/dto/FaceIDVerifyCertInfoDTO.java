/*
 * Stand-in for the sign-in (passport) SDK, which no registry serves: what a flow is asked
 * with (FaceIDVerifyCertInfoDTO).
 */
package com.baidu.sapi2.dto;

public class FaceIDVerifyCertInfoDTO {
    public String realName;
    public String idCardNo;
    public String subpro;
}
