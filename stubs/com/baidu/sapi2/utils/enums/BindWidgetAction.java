/*
 * Stand-in for the sign-in (passport) SDK, which no registry serves: BindWidgetAction values the app
 * names.
 */
package com.baidu.sapi2.utils.enums;

public enum BindWidgetAction {
    BIND_MOBILE,
    BIND_EMAIL,
    REBIND_MOBILE,
    REBIND_EMAIL,
    UNBIND_EMAIL
}
