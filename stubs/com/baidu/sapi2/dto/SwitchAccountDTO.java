/*
 * Stand-in for the sign-in (passport) SDK, which no registry serves: what a flow is asked
 * with (SwitchAccountDTO).
 */
package com.baidu.sapi2.dto;

public class SwitchAccountDTO {
    public boolean supportQueryAssociatedAccount;
}
