/*
 * Stand-in for the sign-in (passport) SDK, which no registry serves: a callback (TitleBtnCallback).
 */
package com.baidu.sapi2.callback;

public interface TitleBtnCallback {
    boolean onLeftBtnClick();

    boolean onRightClick();
}
