/*
 * Stand-in for the client-update SDK's answer about the app's own package (no registry serves the
 * SDK): the fields the app reads, as strings.
 */
package com.baidu.clientupdate.appinfo;

public class ClientUpdateInfo {
    public String mIsForceUpdate;
    public String mStatus;
    public String mReverson;
    public String mContentUrl;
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
