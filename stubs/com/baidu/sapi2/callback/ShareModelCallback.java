/*
 * Stand-in for the sign-in (passport) SDK, which no registry serves: a callback (ShareModelCallback).
 */
package com.baidu.sapi2.callback;

import com.baidu.sapi2.share.ShareStorage;

import java.util.List;

public interface ShareModelCallback {
    void onReceiveShareModels(List<ShareStorage.StorageModel> shareModels);
}
