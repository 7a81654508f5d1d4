/*
 * Stand-in for the sign-in (passport) SDK, which no registry serves: the configuration
 * handed to SapiAccountManager.init, built by its Builder; it holds what the app sets.
 */
package com.baidu.sapi2;

import android.content.Context;

import com.baidu.sapi2.utils.enums.Domain;
import com.baidu.sapi2.utils.enums.FastLoginFeature;

import java.util.Arrays;
import java.util.List;

public class SapiConfiguration {
    public Context context;
    public String tpl;
    public String appId;
    public String appSignKey;
    public String sofireAppKey;
    public String sofireSecretKey;
    public int sofireHostID;
    public List<FastLoginFeature> fastLoginFeatureList = Arrays.asList();
    public boolean enableShare;
    public boolean showCloseBtn;
    public boolean isDarkMode;
    public boolean showBottomBack;
    public boolean customActionBar;
    public boolean supportTouchLogin;
    public boolean supportFaceLogin;
    public boolean hideLoginHelpEntrance;
    public boolean isNewLogin;
    public boolean agreeDangerousProtocol;
    public String wxAppID;
    public String qqAppID;
    public String sinaAppID;
    public long xiaoAppID;
    public String xiaoRedirectUri;
    public String meizuAppID;
    public String meizuRedirectUri;
    public String twitterOauthConfig;
    public String googleOauthConfig;
    public String yyOauthConfig;
    public String bdOauthAppId;
    public Domain environment = Domain.DOMAIN_ONLINE;
    public String skin;
    public boolean supportMultipleAccounts;
    public boolean supportGestureSlide = true;
    public boolean supportGuestAccountLogin;
    public int activityOpenAnimId;
    public int activityExitAnimId;

    public static class Builder {
        private final SapiConfiguration config = new SapiConfiguration();

        public Builder(Context context) {
            config.context = context;
        }

        public Builder setProductLineInfo(String tpl, String appId, String appSignKey) {
            config.tpl = tpl;
            config.appId = appId;
            config.appSignKey = appSignKey;
            return this;
        }

        public Builder sofireSdkConfig(String appKey, String secretKey, int hostId) {
            config.sofireAppKey = appKey;
            config.sofireSecretKey = secretKey;
            config.sofireHostID = hostId;
            return this;
        }

        public Builder fastLoginSupport(FastLoginFeature... features) {
            config.fastLoginFeatureList = Arrays.asList(features);
            return this;
        }

        public Builder enableShare(boolean enableShare) {
            config.enableShare = enableShare;
            return this;
        }

        public Builder setShowCloseBtn(boolean show) {
            config.showCloseBtn = show;
            return this;
        }

        public Builder setDarkMode(boolean darkMode) {
            config.isDarkMode = darkMode;
            return this;
        }

        public Builder showBottomBack(boolean show) {
            config.showBottomBack = show;
            return this;
        }

        public Builder customActionBar(boolean custom) {
            config.customActionBar = custom;
            return this;
        }

        public Builder setSupportTouchLogin(boolean support) {
            config.supportTouchLogin = support;
            return this;
        }

        public Builder setSupportFaceLogin(boolean support) {
            config.supportFaceLogin = support;
            return this;
        }

        public Builder isHideLoginHelpEntrance(boolean hide) {
            config.hideLoginHelpEntrance = hide;
            return this;
        }

        public Builder isNewLogin(boolean newLogin) {
            config.isNewLogin = newLogin;
            return this;
        }

        public Builder setAgreeDangerousProtocol(boolean agree) {
            config.agreeDangerousProtocol = agree;
            return this;
        }

        public Builder wxAppID(String id) {
            config.wxAppID = id;
            return this;
        }

        public Builder qqAppID(String id) {
            config.qqAppID = id;
            return this;
        }

        public Builder sinaAppID(String id) {
            config.sinaAppID = id;
            return this;
        }

        public Builder xiaoAppID(long id, String redirectUri) {
            config.xiaoAppID = id;
            config.xiaoRedirectUri = redirectUri;
            return this;
        }

        public Builder meizuLoginConfig(String appId, String redirectUri) {
            config.meizuAppID = appId;
            config.meizuRedirectUri = redirectUri;
            return this;
        }

        public Builder twitterOauthConfig(String value) {
            config.twitterOauthConfig = value;
            return this;
        }

        public Builder googleOauthConfig(String value) {
            config.googleOauthConfig = value;
            return this;
        }

        public Builder yyOauthConfig(String value) {
            config.yyOauthConfig = value;
            return this;
        }

        public Builder bdOauthAppId(String value) {
            config.bdOauthAppId = value;
            return this;
        }

        public Builder setRuntimeEnvironment(Domain domain) {
            config.environment = domain;
            return this;
        }

        public Builder skin(String skinUrl) {
            config.skin = skinUrl;
            return this;
        }

        public Builder setSupportMultipleAccounts(boolean support) {
            config.supportMultipleAccounts = support;
            return this;
        }

        public SapiConfiguration build() {
            return config;
        }
    }
}
