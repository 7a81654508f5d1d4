/*
 * Stand-in for the sign-in (passport) SDK, which no registry serves: its page flows (login,
 * register, one-key and third-party login, account centre, bind widget, switch account, share
 * login, guest upgrade, real name and face flows). Each needs the sign-in service's pages or
 * servers, so each answers through its callback's failure path (SapiResult.unreachable).
 */
package com.baidu.sapi2;

import android.app.Activity;
import android.content.Context;

import com.baidu.pass.biometrics.face.liveness.callback.PassFaceRecogCallback;
import com.baidu.pass.biometrics.face.liveness.result.PassFaceRecogResult;
import com.baidu.sapi2.callback.AccountCenterCallback;
import com.baidu.sapi2.callback.AccountRealNameCallback;
import com.baidu.sapi2.callback.NormalizeGuestAccountCallback;
import com.baidu.sapi2.callback.OneKeyLoginCallback;
import com.baidu.sapi2.callback.RegisterUserFaceIDCallback;
import com.baidu.sapi2.callback.VerifyUserFaceIDCallback;
import com.baidu.sapi2.callback.WebBindWidgetCallback;
import com.baidu.sapi2.dto.AccountCenterDTO;
import com.baidu.sapi2.dto.FaceIDRegDTO;
import com.baidu.sapi2.dto.FaceIDVerifyCertInfoDTO;
import com.baidu.sapi2.dto.FaceIDVerifyDTO;
import com.baidu.sapi2.dto.NormalizeGuestAccountDTO;
import com.baidu.sapi2.dto.RealNameDTO;
import com.baidu.sapi2.dto.SwitchAccountDTO;
import com.baidu.sapi2.dto.WebBindWidgetDTO;
import com.baidu.sapi2.dto.WebLoginDTO;
import com.baidu.sapi2.dto.WebRegDTO;
import com.baidu.sapi2.dto.WebSocialLoginDTO;
import com.baidu.sapi2.result.AccountCenterResult;
import com.baidu.sapi2.result.AccountRealNameResult;
import com.baidu.sapi2.result.NormalizeGuestAccountResult;
import com.baidu.sapi2.result.OneKeyLoginResult;
import com.baidu.sapi2.result.SapiResult;
import com.baidu.sapi2.result.WebBindWidgetResult;
import com.baidu.sapi2.share.ShareStorage;
import com.baidu.sapi2.shell.listener.WebAuthListener;
import com.baidu.sapi2.shell.result.WebAuthResult;

public class PassportSDK {
    private static final PassportSDK INSTANCE = new PassportSDK();

    public static PassportSDK getInstance() {
        return INSTANCE;
    }

    private static void fail(WebAuthListener listener) {
        listener.onFailure(SapiResult.unreachable(new WebAuthResult()));
        listener.onFinish();
    }

    /**
     * The context and dto are ignored and no page is shown. The listener hears onFailure and then
     * onFinish at once, whereas the SDK opens its login page.
     */
    public void startLogin(Context context, WebAuthListener listener, WebLoginDTO dto) {
        fail(listener);
    }

    public void startRegister(WebAuthListener listener, WebRegDTO dto) {
        fail(listener);
    }

    public void loadThirdPartyLogin(WebAuthListener listener, WebSocialLoginDTO dto) {
        fail(listener);
    }

    public void loadSwitchAccount(SwitchAccountDTO dto, WebAuthListener listener) {
        fail(listener);
    }

    public void invokeV2ShareLogin(Activity activity, WebAuthListener listener, ShareStorage.StorageModel model) {
        fail(listener);
    }

    public void loadOneKeyLogin(Context context, String sign, OneKeyLoginCallback callback) {
        callback.onFail(SapiResult.unreachable(new OneKeyLoginResult()));
    }

    public void startNormalizeGuestAccount(Context context, NormalizeGuestAccountCallback callback, NormalizeGuestAccountDTO dto) {
        callback.onFailure(SapiResult.unreachable(new NormalizeGuestAccountResult()));
    }

    public void loadAccountCenter(AccountCenterCallback callback, AccountCenterDTO dto) {
        callback.onFinish(SapiResult.unreachable(new AccountCenterResult()));
    }

    public void loadBindWidget(WebBindWidgetCallback callback, WebBindWidgetDTO dto) {
        callback.onFinish(SapiResult.unreachable(new WebBindWidgetResult()));
    }

    public void loadAccountRealName(Context context, AccountRealNameCallback callback, RealNameDTO dto) {
        callback.onFinish(SapiResult.unreachable(new AccountRealNameResult()));
    }

    public void verifyUserFaceId(Activity activity, VerifyUserFaceIDCallback callback, FaceIDVerifyDTO dto) {
        callback.onFailure(SapiResult.unreachable(new SapiResult()));
    }

    public void registerUserFaceID(Activity activity, RegisterUserFaceIDCallback callback, FaceIDRegDTO dto) {
        callback.onFailure(SapiResult.unreachable(new SapiResult()));
    }

    public void verifyUserFaceIDWithCertInfo(Activity activity, PassFaceRecogCallback callback, FaceIDVerifyCertInfoDTO dto) {
        PassFaceRecogResult result = new PassFaceRecogResult();
        result.setResultCode(SapiResult.ERROR_CODE_UNREACHABLE);
        result.setResultMsg(SapiResult.ERROR_MSG_UNREACHABLE);
        callback.onFailure(result);
    }
}
