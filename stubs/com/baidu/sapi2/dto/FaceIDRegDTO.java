/*
 * Stand-in for the sign-in (passport) SDK, which no registry serves: what a flow is asked
 * with (FaceIDRegDTO).
 */
package com.baidu.sapi2.dto;

public class FaceIDRegDTO {
    public String authsid;
    public String livingUname;
    public String businessSence;
    public String authWidgetURL;
    public boolean showGuidePage;
}
