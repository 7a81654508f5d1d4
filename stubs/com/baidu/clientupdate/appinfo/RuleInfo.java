/*
 * Stand-in for the client-update SDK's update rule (no registry serves the SDK): the fields the
 * app reads, as strings.
 */
package com.baidu.clientupdate.appinfo;

public class RuleInfo {
    public String mCategory;
    public String mLevel;
    public String mRemind;
    public String mRemindTime;
    public String mRemindPoint;
    public String mRemindPlace;
    public String mNetwork;
    public String mWifi;
    public String mGprs;
    public String mVisitInterface;
    public String mExpire;
    public String mAutoDownload;
    public String mRuleid;
    public String mUpgradeid;
    public String mContentUrl;
    public String mSilentDown;
    public String mVercode;
    public String mVername;
    public String mDownurl;
    public String mChangelog;
    public String mSize;
    public String mPackageName;
    public String mSign;
    public String mProdline;
    public String mSignMd5;
    public String mApkMd5;
    public String mPatchDownUrl;
    public String mPatchSize;
    public String mIconUrl;
    public String mSname;
    public String mUpdateTime;
}
