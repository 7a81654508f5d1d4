/*
 * Stand-in for the sign-in (passport) SDK, which no registry serves: what a flow is asked
 * with (NormalizeGuestAccountDTO).
 */
package com.baidu.sapi2.dto;

public class NormalizeGuestAccountDTO {
    public String bduss;
    public String description;
}
