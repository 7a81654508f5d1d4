/*
 * Stand-in for the sign-in (passport) SDK, which no registry serves: the account service,
 * whose calls all need the sign-in servers; each runs its callback's failure path.
 */
package com.baidu.sapi2;

import com.baidu.sapi2.callback.GetTplStokenCallback;
import com.baidu.sapi2.callback.GetUserInfoCallback;
import com.baidu.sapi2.callback.SapiCallback;
import com.baidu.sapi2.callback.SetPortraitCallback;
import com.baidu.sapi2.dto.SetPortraitDTO;
import com.baidu.sapi2.result.CheckUserFaceIdResult;
import com.baidu.sapi2.result.FaceLoginStatusResult;
import com.baidu.sapi2.result.GetTplStokenResult;
import com.baidu.sapi2.result.GetUserInfoResult;
import com.baidu.sapi2.result.SapiResult;
import com.baidu.sapi2.result.SetPortraitResult;

import java.util.List;
import java.util.Map;

public class SapiAccountService {
    /**
     * Each call runs onStart, onFailure and onFinish in that order on the caller's thread, and no
     * request is sent. The SDK's calls go to the sign-in servers for their answer.
     */
    private static <T extends SapiResult> void fail(SapiCallback<T> callback, T result) {
        callback.onStart();
        callback.onFailure(SapiResult.unreachable(result));
        callback.onFinish();
    }

    public void getTplStoken(GetTplStokenCallback callback, String bduss, List<String> tplList) {
        fail(callback, new GetTplStokenResult());
    }

    public void getUserInfo(GetUserInfoCallback callback, String bduss) {
        fail(callback, new GetUserInfoResult());
    }

    public void setPortrait(SetPortraitDTO dto, SetPortraitCallback callback) {
        fail(callback, new SetPortraitResult());
    }

    public void checkUserFaceId(SapiCallback<CheckUserFaceIdResult> callback, String bduss, Map<String, String> params) {
        fail(callback, new CheckUserFaceIdResult());
    }

    public void checkFaceLoginStatus(SapiCallback<FaceLoginStatusResult> callback, String bduss) {
        fail(callback, new FaceLoginStatusResult());
    }

    public void faceLoginSwitch(SapiCallback<SapiResult> callback, String bduss, boolean open, String callbackKey) {
        fail(callback, new SapiResult());
    }
}
