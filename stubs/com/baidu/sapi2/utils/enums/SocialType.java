/*
 * Stand-in for the sign-in (passport) SDK, which no registry serves: SocialType values the app
 * names.
 */
package com.baidu.sapi2.utils.enums;

public enum SocialType {
    SINA_WEIBO_SSO,
    WEIXIN,
    QQ_SSO,
    XIAOMI,
    HUAWEI,
    MEIZU,
    FACEBOOK,
    GOOGLE,
    TWITTER,
    YY
}
