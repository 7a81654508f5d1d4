/*
 * Stand-in for the sign-in (passport) SDK, which no registry serves: FastLoginFeature values the app
 * names.
 */
package com.baidu.sapi2.utils.enums;

public enum FastLoginFeature {
    TX_WEIXIN_SSO,
    SINA_WEIBO_SSO,
    SINA_WEIBO_WEBVIEW,
    TX_QQ_SSO,
    QR_LOGIN,
    HUAWEI_LOGIN,
    MEIZU_SSO,
    XIAOMI_SSO,
    YY_SSO,
    GLORY_LOGIN
}
