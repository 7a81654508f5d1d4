/*
 * Stand-in for the sign-in (passport) SDK, which no registry serves: the look of its pages
 * (title bar and its button callback), kept for the pages it would show.
 */
package com.baidu.sapi2;

import com.baidu.sapi2.callback.TitleBtnCallback;

public class PassportViewManager {
    private static final PassportViewManager INSTANCE = new PassportViewManager();
    private TitleViewModule titleViewModule;
    private TitleBtnCallback titleBtnCallback;

    public static class TitleViewModule {
        public String titleText;
        public int bgColor;
        public int titleTextColor;
        public int leftBtnImgVisible;
    }

    public static PassportViewManager getInstance() {
        return INSTANCE;
    }

    public void configTitle(TitleViewModule module) {
        titleViewModule = module;
    }

    public void setTitleBtnCallback(TitleBtnCallback callback) {
        titleBtnCallback = callback;
    }
}
