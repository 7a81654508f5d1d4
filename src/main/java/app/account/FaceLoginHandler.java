/*
 * Connects Flutter method-channel calls to the passport SDK's face flows. These are a face check
 * for the signed-in user, a netdisk second-password face check, turning face login on, and a face
 * check against a supplied name and ID number. The session-based entry points read the current
 * session and ask the account service what state the user's face binding is in. They then branch
 * to real-name loading, face verification or face registration. Verification and registration
 * chain into toggleFaceLogin when their toggleSwitch flag is set. Most replies are maps from
 * buildResultMap with a "step" number naming the stage that produced them: 0 login-status check, 1
 * face-id check, 2 real-name, 3 verification, 4 registration, 5 switch toggle. SDK failures also
 * go through flutterResult.success, so Dart receives them as data with isSuccess false.
 */
package app.account;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.baidu.pass.biometrics.face.liveness.callback.PassFaceRecogCallback;
import com.baidu.pass.biometrics.face.liveness.result.PassFaceRecogResult;
import com.baidu.sapi2.PassportSDK;
import com.baidu.sapi2.SapiAccount;
import com.baidu.sapi2.SapiAccountManager;
import com.baidu.sapi2.callback.AccountRealNameCallback;
import com.baidu.sapi2.callback.RegisterUserFaceIDCallback;
import com.baidu.sapi2.callback.SapiCallback;
import com.baidu.sapi2.callback.VerifyUserFaceIDCallback;
import com.baidu.sapi2.dto.FaceIDRegDTO;
import com.baidu.sapi2.dto.FaceIDVerifyCertInfoDTO;
import com.baidu.sapi2.dto.FaceIDVerifyDTO;
import com.baidu.sapi2.dto.RealNameDTO;
import com.baidu.sapi2.result.AccountRealNameResult;
import com.baidu.sapi2.result.CheckUserFaceIdResult;
import com.baidu.sapi2.result.FaceLoginStatusResult;
import com.baidu.sapi2.result.RealNameFaceIDResult;
import com.baidu.sapi2.result.SapiResult;
import com.baidu.sapi2.result.UnRealNameFaceIDResult;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class FaceLoginHandler {
    /**
     * Tag for the Log.e calls that record which face-flow branch was taken.
     */
    private static final String LOG_TAG = "b";

    //人脸校验
    public static void startFaceVerify(Activity activity, MethodChannel.Result flutterResult, String subpro) {
        // Without a session there is no bduss to send, so the caller gets isSuccess false with
        // code 0 and no step key. startNetdiskVerify adds step 1 in the same case.
        SapiAccount session = SapiAccountManager.getInstance().getSession();
        if (session == null) {
            Toast.makeText(activity.getApplicationContext(), "请先登录", Toast.LENGTH_SHORT).show();
            flutterResult.success(buildResultMap(false, 0, "请先登录"));
            return;
        }

        HashMap<String, String> getLivingUnameParamsMap = new HashMap<>();
        // The scene value tells checkUserFaceId which business the check is for.
        // startNetdiskVerify sends netdisk_2pwd through the same call.
        getLivingUnameParamsMap.put("scene", "face_verify");
        SapiAccountManager.getInstance().getAccountService().checkUserFaceId(new SapiCallback<CheckUserFaceIdResult>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(CheckUserFaceIdResult result) {

                // A non-empty livingUname is tested before status. So a result with livingUname
                // set and status 1 goes to loadRealName, not verifyFace.
                if (!TextUtils.isEmpty(result.livingUname)) {
                    loadRealName(activity, flutterResult, session.bduss, "face_verify");
                } else if (result.status == 1) {
                    Log.e(LOG_TAG, "实名人脸验证流程");
                    // toggleSwitch is false here, so a successful verification ends with
                    // verifyFace's own step 3 reply.
                    verifyFace(activity, flutterResult, false, false, "face_verify", "", session.bduss, subpro);
                } else { //直接返回结果
                    // Any other status, such as 2 or 3, is returned at once with the service's
                    // code and message at step 1. Unlike startNetdiskVerify, this flow never
                    // starts a registration.
                    HashMap map = buildResultMap(false, result.getResultCode(), result.getResultMsg());
                    map.put("step", 1);
                    flutterResult.success(map);
                }

            }

            @Override
            public void onFailure(CheckUserFaceIdResult result) {
                HashMap map = buildResultMap(false, result.getResultCode(), result.getResultMsg());
                map.put("step", 1);
                flutterResult.success(map);
                Toast.makeText(activity, result.getResultMsg(), Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onFinish() {
            }

        }, session.bduss, getLivingUnameParamsMap);
    }

    /**
     * Uses the same face-id check as startFaceVerify under scene netdisk_2pwd, with different
     * branching. livingUname is passed into verification instead of leading to real-name loading,
     * and status 2 starts a face registration.
     */
    public static void startNetdiskVerify(Activity activity, MethodChannel.Result flutterResult, String subpro) {
        SapiAccount session = SapiAccountManager.getInstance().getSession();
        if (session == null) {
            Toast.makeText(activity.getApplicationContext(), "请先登录", Toast.LENGTH_LONG).show();
            // Unlike startFaceVerify, the no-session reply here carries step 1, matching the other
            // failures of this flow.
            HashMap map = buildResultMap(false, 0, "请先登录");
            map.put("step", 1);
            flutterResult.success(map);
            return;
        }
        //check人脸识别状态
        Map<String, String> getLivingUnameParamsMap = new HashMap<>();
        getLivingUnameParamsMap.put("scene", "netdisk_2pwd");
        SapiAccountManager.getInstance().getAccountService().checkUserFaceId(new SapiCallback<CheckUserFaceIdResult>() {

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(CheckUserFaceIdResult result) {
                // Status 1 means a face is bound and can be verified, status 2 leads to
                // registration, and every other status is answered as a failure at step 1.
                if (result.status == 1) {
                    //非实名用户有livingUname，直接拉起人脸识别
                    if (!TextUtils.isEmpty(result.livingUname)) {
                        Log.e(LOG_TAG, "非实名人脸验证流程");
                        // A non-empty livingUname from the check is forwarded, and verifyFace
                        // later tells real-name from non-real-name by the result type it gets
                        // back.
                        verifyFace(activity, flutterResult, false, false, "netdisk_2pwd", result.livingUname, session.bduss, subpro);
                    } else {       //实名用户livingUname为空，直接拉起人脸识别
                        Log.e(LOG_TAG, "实名人脸验证流程");
                        verifyFace(activity, flutterResult, false, false, "netdisk_2pwd", "", session.bduss, subpro);
                    }
                } else if (result.status == 2) {
                    //如果未绑定过人脸,跳转到人脸注册流程
                    Log.e(LOG_TAG, "人脸注册流程");
                    // The registration inputs come straight from the check result. With
                    // toggleSwitch false, the reply comes from registerFace at step 4.
                    registerFace(activity, flutterResult, false, false, "netdisk_2pwd", result.authsid, result.livingUname, result.authWidgetURL);
                } else {
                    // Status 3 only adds a log line and gets the same reply as any other unhandled
                    // status.
                    if (result.status == 3) {
                        /** 人脸识别功能被禁用 */
                        Log.e(LOG_TAG, "人脸验证不可用");
                    }
                    HashMap map = buildResultMap(false, result.getResultCode(), result.getResultMsg());
                    map.put("step", 1);
                    flutterResult.success(map);
                }
            }

            @Override
            public void onFailure(CheckUserFaceIdResult result) {
                HashMap map = buildResultMap(false, result.getResultCode(), result.getResultMsg());
                map.put("step", 1);
                flutterResult.success(map);

            }

            @Override
            public void onFinish() {
            }

        }, session.bduss, getLivingUnameParamsMap);
    }

    /**
     * Starts the SDK face verification for the given businessSence. When toggleSwitch is true, a
     * success is not returned here: its callBackKey goes to toggleFaceLogin, which sends the step
     * 5 reply itself. faceLoginOn is the current switch state and is only forwarded to
     * toggleFaceLogin.
     */
    public static void verifyFace(Activity activity, MethodChannel.Result flutterResult, boolean toggleSwitch, boolean faceLoginOn, String businessSence, String livingUname, String bduss, String subpro) {
        FaceIDVerifyDTO dto = new FaceIDVerifyDTO();
        dto.livingUname = livingUname;

        dto.subpro = subpro;
        dto.businessSence = businessSence;
        dto.bduss = bduss;

        // The call returns before the user finishes, and the reply to Flutter is sent from the
        // callback.
        PassportSDK.getInstance().verifyUserFaceId(activity, new VerifyUserFaceIDCallback() {
            @Override
            public void onSuccess(SapiResult result) {
                HashMap map = buildResultMap(true, result.getResultCode(), result.getResultMsg());
                map.put("step", 3);
                // The result's runtime type separates real-name from non-real-name verification.
                // Only the real-name type carries authSid into the reply.
                if (result instanceof RealNameFaceIDResult) {
                    RealNameFaceIDResult realNameFaceIDResult = (RealNameFaceIDResult) result;
                    Log.e(LOG_TAG, "实名人脸验证成功,callBackKey:" + realNameFaceIDResult.callBackKey + ",authSid:" + realNameFaceIDResult.authSid);
                    Toast.makeText(activity, "实名人脸验证成功", Toast.LENGTH_SHORT).show();
                    if (toggleSwitch) {
                        toggleFaceLogin(activity, flutterResult, faceLoginOn, realNameFaceIDResult.callBackKey);
                        return;
                    }
                    map.put("type", "realName");
                    map.put("callbackkey", realNameFaceIDResult.callBackKey);
                    map.put("authSid", realNameFaceIDResult.authSid);


                } else if (result instanceof UnRealNameFaceIDResult) {
                    Toast.makeText(activity, "非实名人脸验证成功", Toast.LENGTH_SHORT).show();
                    if (toggleSwitch) {
                        toggleFaceLogin(activity, flutterResult, faceLoginOn, ((UnRealNameFaceIDResult) result).callBackKey);
                        return;
                    }
                    UnRealNameFaceIDResult unRealNameFaceIDResult = (UnRealNameFaceIDResult) result;
                    map.put("type", "unRealName");
                    map.put("callbackkey", unRealNameFaceIDResult.callBackKey);
                    // The non-real-name reply carries registerResult in place of authSid, with
                    // type unRealName so Dart can tell the two shapes apart.
                    map.put("registerResult", unRealNameFaceIDResult.registerResult);

                    Log.e(LOG_TAG, "非实名人脸验证成功 callBackKey" + unRealNameFaceIDResult.registerResult);


                } else {
                    return;
                }
                // Single reply point for both handled result types when no toggle is chained.
                flutterResult.success(map);
            }

            @Override
            public void onFailure(SapiResult result) {
                // Failures keep step 3 so Dart knows the face capture or check itself failed, not
                // the earlier status check.
                HashMap map = buildResultMap(false, result.getResultCode(), result.getResultMsg());
                map.put("step", 3);
                flutterResult.success(map);
            }
        }, dto);
    }

    /**
     * Flow for turning face login on. It reads the login-switch status and, when the switch is
     * off, verifies or registers a face with toggleSwitch true and faceLoginOn false. The chained
     * toggleFaceLogin then asks the service to set the switch to true.
     */
    public static void startFaceLogin(Activity activity, MethodChannel.Result flutterResult, String subpro) {
        SapiAccount session = SapiAccountManager.getInstance().getSession();
        if (session == null) {
            Toast.makeText(activity, "请先登录", Toast.LENGTH_LONG).show();
            flutterResult.success(buildResultMap(false, 0, "请先登录"));
            return;
        }

        SapiAccountManager.getInstance().getAccountService().checkFaceLoginStatus(new SapiCallback<FaceLoginStatusResult>() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(FaceLoginStatusResult result) {
                // If the switch is already on, nothing is verified and the reply is isSuccess true
                // at step 0.
                if (result.faceLoginSwitch) {
                    Toast.makeText(activity, Messages.FACE_LOGIN_ALREADY_ON, Toast.LENGTH_LONG).show();
                    HashMap map = buildResultMap(true, result.getResultCode(), result.getResultMsg());
                    map.put("step", 0);
                    flutterResult.success(map);
                } else if (result.status == 1) {
                    //非实名用户有livingUname，直接拉起人脸识别
                    if (!TextUtils.isEmpty(result.livingUname)) {
                        Log.e(LOG_TAG, "非实名人脸验证流程");
                        // Scene native_face_login_switch ties the verification to the switch
                        // change that follows it.
                        verifyFace(activity, flutterResult, true, false, "native_face_login_switch", result.livingUname, session.bduss, subpro);
                    } else {
                        //实名用户livingUname为空，直接拉起人脸识别
                        Log.e(LOG_TAG, "实名人脸验证流程");
                        verifyFace(activity, flutterResult, true, false, "native_face_login_switch", "", session.bduss, subpro);
                    }
                } else if (result.status == 2) {
                    //如果未绑定过人脸,跳转到人脸注册流程
                    Log.e(LOG_TAG, "人脸注册流程");
                    // Registration also chains into toggleFaceLogin, so a first-time user ends
                    // with the step 5 reply once the switch is set.
                    registerFace(activity, flutterResult, true, false, "native_face_login_switch", result.authsid, result.livingUname, result.authWidgetURL);
                } else if (result.status == 3) {
                    /** 人脸识别功能被禁用 */
                    HashMap map;
                    Log.e(LOG_TAG, "人脸验证不可用 status" + result.status);
                    // Status 3 and every unlisted status get the same reply: isSuccess true at
                    // step 0 plus a "status" key. Dart must read "status" to tell these apart from
                    // the already-on reply, which has no status key.
                    map = buildResultMap(true, result.getResultCode(), result.getResultMsg());
                    map.put("step", 0);
                    map.put("status", result.status);
                    flutterResult.success(map);
                } else {

                    Log.e(LOG_TAG, "人脸验证不可用 status" + result.status);
                    HashMap map = buildResultMap(true, result.getResultCode(), result.getResultMsg());
                    map.put("status", result.status);
                    map.put("step", 0);
                    flutterResult.success(map);
                }

            }

            @Override
            public void onFailure(FaceLoginStatusResult result) {
                Toast.makeText(activity, result.getResultMsg(), Toast.LENGTH_SHORT).show();
                // A failed status check answers at step 0 with isSuccess false and also shows the
                // service message as a toast.
                HashMap map = buildResultMap(false, result.getResultCode(), result.getResultMsg());
                map.put("step", 0);
                flutterResult.success(map);
            }


            @Override
            public void onFinish() {
            }

        }, session.bduss);
    }


    /**
     * Asks the service to set the switch to the opposite of faceLoginOn, passing the callbackKey
     * from a face check as proof. For example, faceLoginOn false requests true; success then
     * reports faceLoginSwitch true and failure reports false.
     */
    public static void toggleFaceLogin(Activity activity, MethodChannel.Result flutterResult, boolean faceLoginOn, String callbackKey) {
        // The session is fetched again for its bduss. In this class only startFaceLogin chains
        // here, and it has already required a non-null session.
        SapiAccount session = SapiAccountManager.getInstance().getSession();
        SapiAccountManager.getInstance().getAccountService().faceLoginSwitch(new SapiCallback<SapiResult>() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(SapiResult result) {

                HashMap map = buildResultMap(true, result.getResultCode(), result.getResultMsg());
                map.put("step", 5);
                // On success the reported switch value is the new state, the inverse of the
                // incoming one.
                map.put("faceLoginSwitch", !faceLoginOn);
                flutterResult.success(map);


                // The toast wording is chosen from the previous state. faceLoginOn true means the
                // switch was just turned off.
                if (faceLoginOn) {
                    Toast.makeText(activity, "已关闭刷脸登录", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(activity, "已开启刷脸登录", Toast.LENGTH_LONG).show();
                }


            }

            @Override
            public void onFailure(SapiResult result) {
                HashMap map = buildResultMap(false, result.getResultCode(), result.getResultMsg());
                map.put("step", 5);
                // On failure the switch is unchanged, so the reported value is the incoming state.
                map.put("faceLoginSwitch", faceLoginOn);
                flutterResult.success(map);

                Toast.makeText(activity, result.getResultMsg(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFinish() {
            }

        }, session.bduss, !faceLoginOn, callbackKey);
    }


    /**
     * Base reply shared by the face flows. Callers add step, type, callbackkey and similar keys of
     * mixed value types, which is why the map is left untyped.
     */
    private static HashMap buildResultMap(boolean isSuccess, int resultCode, String resultMsg) {
        HashMap map = new HashMap();
        map.put("isSuccess", isSuccess);
        map.put("resultCode", resultCode);
        map.put("resultMsg", resultMsg);
        return map;
    }


    /**
     * Opens the SDK real-name page and replies at step 2 when it finishes. isSuccess is derived
     * from the result code: code 0 gives true and any other code gives false. The reply also
     * carries callbackkey and both real-name success flags.
     */
    private static void loadRealName(Activity activity, final MethodChannel.Result flutterResult, String bduss, String scene) {
        RealNameDTO realNameDTO = new RealNameDTO();
        realNameDTO.bduss = SapiAccountManager.getInstance().getSession().bduss;
        realNameDTO.scene = scene;
        realNameDTO.needCbKey = true;//是否需要返回callbackKey
        PassportSDK.getInstance().loadAccountRealName(activity, new AccountRealNameCallback() {
            @Override
            public void onFinish(AccountRealNameResult result) {
                super.onFinish(result);
                HashMap map = buildResultMap(result.getResultCode() == 0, result.getResultCode(), result.getResultMsg());
                map.put("step", 2);
                map.put("callbackkey", result.callbackkey);
                map.put("juniorRealNameSuc", result.juniorRealNameSuc);
                map.put("seniorRealNameSuc", result.seniorRealNameSuc);
                flutterResult.success(map);
            }
        }, realNameDTO);
    }


    /**
     * Runs the SDK face registration with the given auth data, asking the SDK to show its guide
     * page. A non-real-name registration result either chains into toggleFaceLogin when
     * toggleSwitch is set, or is answered at step 4 with callbackkey and registerResult.
     */
    private static void registerFace(Activity activity, MethodChannel.Result flutterResult, boolean toggleSwitch, boolean faceLoginOn, String businessSence, String authsid, String livingUname, String authWidgetURL) {
        FaceIDRegDTO dto = new FaceIDRegDTO();
        dto.authsid = authsid;
        dto.livingUname = livingUname;
        dto.businessSence = businessSence;
        dto.authWidgetURL = authWidgetURL;
        dto.showGuidePage = true;


        PassportSDK.getInstance().registerUserFaceID(activity, new RegisterUserFaceIDCallback() {
            @Override
            public void onSuccess(SapiResult result) {
                if (result instanceof UnRealNameFaceIDResult) {
                    if (toggleSwitch) {
                        toggleFaceLogin(activity, flutterResult, faceLoginOn, ((UnRealNameFaceIDResult) result).callBackKey);
                        // As in verifyFace, this return leaves the single reply to
                        // toggleFaceLogin.
                        return;
                    }
                    UnRealNameFaceIDResult unRealNameFaceIDResult = (UnRealNameFaceIDResult) result;
                    HashMap map = buildResultMap(true, result.getResultCode(), result.getResultMsg());
                    map.put("step", 4);
                    map.put("callbackkey", unRealNameFaceIDResult.callBackKey);
                    map.put("registerResult", unRealNameFaceIDResult.registerResult);

                    flutterResult.success(map);

                }
            }

            @Override
            public void onFailure(SapiResult result) {
                // Registration failures are reported at step 4 with the SDK's code and message.
                HashMap map = buildResultMap(false, result.getResultCode(), result.getResultMsg());
                map.put("step", 4);
                flutterResult.success(map);
            }
        }, dto);
    }


    /**
     * Runs a face check against a supplied real name and ID card number, without reading the
     * session. Its replies carry no step key, and only success adds a callbackkey.
     */
    public static void verifyFaceWithCertInfo(Activity activity, MethodChannel.Result flutterResult, String realName, String idCardNo, String subpro) {
        FaceIDVerifyCertInfoDTO faceIDVerifyCertInfoDTO = new FaceIDVerifyCertInfoDTO();
        faceIDVerifyCertInfoDTO.realName = realName;
        faceIDVerifyCertInfoDTO.idCardNo = idCardNo;
        faceIDVerifyCertInfoDTO.subpro = subpro;


        PassportSDK.getInstance().verifyUserFaceIDWithCertInfo(activity, new PassFaceRecogCallback() {
            @Override
            public void onSuccess(PassFaceRecogResult result) {
                Toast.makeText(activity, "三要素校验成功", Toast.LENGTH_SHORT).show();
                HashMap map = buildResultMap(true, result.getResultCode(), result.getResultMsg());
                map.put("callbackkey", result.callbackkey);
                flutterResult.success(map);
            }

            @Override
            public void onFailure(PassFaceRecogResult result) {
                Toast.makeText(activity, "三要素校验失败 = " + result.getResultMsg(), Toast.LENGTH_SHORT).show();
                flutterResult.success(buildResultMap(false, result.getResultCode(), result.getResultMsg()));
            }

        }, faceIDVerifyCertInfoDTO);
    }


}
