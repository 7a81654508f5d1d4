/*
 * Stand-in for the sign-in (passport) SDK, which no registry serves: what a flow is asked
 * with (WebBindWidgetDTO).
 */
package com.baidu.sapi2.dto;

import com.baidu.sapi2.utils.enums.BindWidgetAction;

public class WebBindWidgetDTO {
    public BindWidgetAction bindWidgetAction;
    public String bduss;
    public boolean handleLogin;
}
