/*
 * Stand-in for the sign-in (passport) SDK, which no registry serves: what a flow is asked
 * with (WebRegDTO).
 */
package com.baidu.sapi2.dto;

public class WebRegDTO {
    public int openExitAnimId;
    public int closeEnterAnimId;
}
