/*
 * Connects Flutter method-channel calls to the passport SDK's account operations: login,
 * registration, third-party login, one-key login, account switching, guest-account upgrade,
 * session lookup, token lookup and logout. Each public method that takes a MethodChannel.Result
 * answers it, mostly from inside an SDK callback, with a HashMap built by buildResultMap or
 * toResultMap, so the Dart side reads the keys isSuccess, resultCode and resultMsg. Methods that
 * need an account read the SapiAccountManager singleton's session or login state first, and some
 * answer at once when it is absent. checkOneKeyLoginAvailable answers a value under the key
 * "sign", and oneKeyLogin reads the same key from its params and passes it through
 * encodeOneKeySign before starting the flow.
 */
package app.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import app.common.codec.ByteEncoder;

import com.baidu.sapi2.PassportSDK;
import com.baidu.sapi2.SapiAccount;
import com.baidu.sapi2.SapiAccountManager;
import com.baidu.sapi2.callback.GetTplStokenCallback;
import com.baidu.sapi2.callback.NormalizeGuestAccountCallback;
import com.baidu.sapi2.callback.OneKeyLoginCallback;
import com.baidu.sapi2.dto.NormalizeGuestAccountDTO;
import com.baidu.sapi2.dto.SwitchAccountDTO;
import com.baidu.sapi2.dto.WebLoginDTO;
import com.baidu.sapi2.dto.WebRegDTO;
import com.baidu.sapi2.dto.WebSocialLoginDTO;
import com.baidu.sapi2.result.GetTplStokenResult;
import com.baidu.sapi2.result.NormalizeGuestAccountResult;
import com.baidu.sapi2.result.OneKeyLoginResult;
import com.baidu.sapi2.shell.listener.WebAuthListener;
import com.baidu.sapi2.shell.result.WebAuthResult;
import com.baidu.sapi2.utils.SapiUtils;
import com.baidu.sapi2.utils.enums.SocialType;
import com.baidu.sofire.ac.FH;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SapiBridge {
    /**
     * Used only by the two log calls in checkOneKeyLoginAvailable.
     */
    private static final String TAG = "d";

    // 将登录结果转换为Map
    public static HashMap toResultMap(WebAuthResult webAuthResult, boolean isSuccess) {
        // Serves the web-auth flows startLogin, startRegister and thirdPartyLogin. It adds
        // loginType to the three keys that buildResultMap sets, so those answers carry four keys
        // and the SDK decides the values.
        HashMap map = new HashMap();
        map.put("isSuccess", isSuccess);
        map.put("resultCode", webAuthResult.getResultCode());
        map.put("resultMsg", webAuthResult.getResultMsg());
        map.put("loginType", webAuthResult.getLoginType());
        return map;
    }

    /**
     * Answers from whichever SDK callback fires. In available, isSuccess is always true even when
     * enable is false, because the callback, not the enable flag, picks the branch. Callers should
     * therefore read enable to decide whether one-key login can be offered.
     */
    public static void checkOneKeyLoginAvailable(final Activity activity, final MethodChannel.Result result, Map<String, Object> params){
        SapiAccountManager.getInstance().getOneKeyLoginIsAvailable(new OneKeyLoginCallback() {
            @Override
            public void available(OneKeyLoginResult oneKeyLoginResult) {
                HashMap oneKeyResultMap = buildResultMap(true, oneKeyLoginResult.getResultCode(), oneKeyLoginResult.getResultMsg());
                // The sign answered here is what the Dart side can pass back under the same key to
                // oneKeyLogin, which encodes it before use.
                oneKeyResultMap.put("sign", oneKeyLoginResult.sign);
                oneKeyResultMap.put("enable", oneKeyLoginResult.enable);
                oneKeyResultMap.put("hasHistory", oneKeyLoginResult.hasHistory);
                oneKeyResultMap.put("encryptPhoneNum", oneKeyLoginResult.encryptPhoneNum);
                oneKeyResultMap.put("operator", oneKeyLoginResult.operator);
                result.success(oneKeyResultMap);
                Log.d(TAG, "one key login is available, enable = " + oneKeyLoginResult.enable
                    + ", hasHistory is " + oneKeyLoginResult.hasHistory + ", encryptPhoneNum is " + oneKeyLoginResult.encryptPhoneNum);
                // The toast text follows the enable flag, so this "available" callback can still
                // show the unavailable message.
                String msg = oneKeyLoginResult.enable ? "可用" : "不可用";
                Toast.makeText(activity, "一键登录" + msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void unAvailable(OneKeyLoginResult oneKeyLoginResult) {
                HashMap oneKeyResultMap = buildResultMap(false, oneKeyLoginResult.getResultCode(), oneKeyLoginResult.getResultMsg());
                // enable is set explicitly to false so both branches answer the same key. No sign
                // is added here, so a later oneKeyLogin built from this answer reads a null sign
                // and encodeOneKeySign returns null.
                oneKeyResultMap.put("enable", false);
                result.success(oneKeyResultMap);
                Log.e(TAG, "one key login is unAvailable, code is " + oneKeyLoginResult.getResultCode()
                    + ", msg is " + oneKeyLoginResult.getResultMsg());
                Toast.makeText(activity, "一键登录不可用", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void getTplStoken(final MethodChannel.Result result, Context context, final String name) {
        // Needs both a configuration and a logged-in session. Otherwise it answers an empty
        // string, the same value the onFailure callback sends, so the Dart side cannot tell "not
        // logged in" from an SDK failure.
        if (SapiAccountManager.getInstance().getSapiConfiguration() != null && isLogin()) {
            SapiAccount sapiAccount = SapiAccountManager.getInstance().getSession();
            List<String> tplList = new ArrayList<>();
            // Only one tpl name is requested, and onSuccess looks up the stoken under that same
            // name. If the returned map lacks the key, get yields null and null is answered.
            tplList.add(name);
            SapiAccountManager.getInstance().getAccountService().getTplStoken(new GetTplStokenCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(GetTplStokenResult getTplStokenResult) {
                    // tplStokenMap is keyed by the tpl names that were sent. For example, a
                    // request for "abc" is read back with get("abc").
                    String stoken = getTplStokenResult.tplStokenMap.get(name);
                    result.success(stoken);
                }

                @Override
                public void onFailure(GetTplStokenResult getTplStokenResult) {
                    result.success("");
                }

                @Override
                public void onFinish() {
                }
            }, sapiAccount.bduss, tplList);
        } else {
            result.success("");
        }
    }
    public static void getSessionInfo(MethodChannel.Result result, Context context) {
        // Answers null when there is no session. Otherwise it answers a map of the session's
        // account fields, with ptoken and portrait taken from accessor methods.
        SapiAccount sapiAccount = SapiAccountManager.getInstance().getSession();
        HashMap returnMap = new HashMap();
        if(sapiAccount!=null){
            returnMap.put("uid",sapiAccount.uid);
            returnMap.put("displayname", sapiAccount.displayname);
            returnMap.put("username", sapiAccount.username);
            returnMap.put("email", sapiAccount.email);
            returnMap.put("phone", sapiAccount.phone);
            returnMap.put("bduss", sapiAccount.bduss);
            returnMap.put("app", sapiAccount.app);
            returnMap.put("ptoken", sapiAccount.getPtoken());
            returnMap.put("portrait",sapiAccount.getCompletePortrait());
            returnMap.put("zId", FH.gz(context));
            result.success(returnMap);
        }else{
            result.success(null);
        }
    }

    public static boolean isGuestAccount() {
        // isLogin is checked first so getSession is only dereferenced while logged in. Logged-out
        // users count as non-guest.
        if (isLogin()) {
            return SapiAccountManager.getInstance().getSession().isGuestAccount();
        }
        return false;
    }

    public static boolean isLogin() {
        return SapiAccountManager.getInstance().isLogin();
    }

    public static void oneKeyLogin(final Activity activity, final MethodChannel.Result result, Map<String, Object> params){
        // A missing "sign" entry casts to null, which makes encodeOneKeySign return null.
        String sign = (String) params.get("sign");
        // The application context is used because encodeOneKeySign only needs it to read the
        // client id.
        final String encodeSign = encodeOneKeySign(activity.getApplicationContext(), sign);
        PassportSDK.getInstance().loadOneKeyLogin(activity, encodeSign, new OneKeyLoginCallback() {
            @Override
            public void onGuideProcess(OneKeyLoginResult oneKeyLoginResult) {
            }

            @Override
            public void onSuccess(OneKeyLoginResult oneKeyLoginResult) {
                // One-key answers carry only the three buildResultMap keys and no loginType,
                // unlike the web-auth flows.
                HashMap map = buildResultMap(true, oneKeyLoginResult.getResultCode(), oneKeyLoginResult.getResultMsg());
                result.success(map);
                Toast.makeText(activity, "一键登录成功", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFail(OneKeyLoginResult oneKeyLoginResult) {
                HashMap map = buildResultMap(false, oneKeyLoginResult.getResultCode(), oneKeyLoginResult.getResultMsg());
                result.success(map);
                // %d formats the int result code. For example, code 1 with message "x" shows
                // "(1:x)" at the end of the toast.
                Toast.makeText(activity, String.format("一键登录失败 (%d:%s)", oneKeyLoginResult.getResultCode(), oneKeyLoginResult.getResultMsg()), Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void loadSwitchAccount(final Activity activity, final MethodChannel.Result result, final MethodChannel channel) {
        // Requires an existing session. Without one, a toast is shown, the failure is answered and
        // the flow does not start.
        if (SapiAccountManager.getInstance().getSession() == null) {
            Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show();
            result.success(buildResultMap(false, -1, "请先登录"));
            return;
        }
        SwitchAccountDTO switchAccountDTO = new SwitchAccountDTO();
        // Asks the switch-account page to also query associated accounts.
        switchAccountDTO.supportQueryAssociatedAccount = true;
        PassportSDK.getInstance()
                .loadSwitchAccount(switchAccountDTO, new WebAuthListener() {
                    /**
                     * 登录失败
                     */
                    @Override
                    public void onFailure(WebAuthResult webAuthResult) {
                        result.success(buildResultMap(false, webAuthResult.getResultCode(), webAuthResult.getResultMsg()));
                    }

                    /**
                     * 登录成功，通知Flutter侧bduss已变更
                     */
                    @Override
                    public void onSuccess(WebAuthResult webAuthResult) {
                        // The Dart side is told the bduss changed, with "loadSwitchAccount" as the
                        // argument naming the trigger, before the pending result is answered. The
                        // SDK activity is finished only on success.
                        channel.invokeMethod("onBdussChange", "loadSwitchAccount");
                        result.success(buildResultMap(true, webAuthResult.getResultCode(), webAuthResult.getResultMsg()));
                        webAuthResult.finishActivity();
                    }
                });
    }

    public static void thirdPartyLogin(final MethodChannel.Result result, int socialType) {
        PassportSDK passportSDK = PassportSDK.getInstance();
        WebSocialLoginDTO dto = new WebSocialLoginDTO();
        SocialType type = null;
        // Maps the channel's integer code to a SocialType. 1 through 10 give SINA_WEIBO_SSO,
        // WEIXIN, QQ_SSO, XIAOMI, HUAWEI, MEIZU, FACEBOOK, GOOGLE, TWITTER and YY in that order.
        // For example, 2 picks WEIXIN, while 0 or 11 leave type null.
        if (socialType ==1) {
            type = SocialType.SINA_WEIBO_SSO;
        } else if (socialType == 2) {
            type = SocialType.WEIXIN;
        } else if (socialType == 3) {
            type = SocialType.QQ_SSO;
        } else if (socialType == 4) {
            type = SocialType.XIAOMI;
        } else if (socialType == 5) {
            type = SocialType.HUAWEI;
        } else if (socialType == 6) {
            type = SocialType.MEIZU;
        } else if (socialType == 7) {
            type = SocialType.FACEBOOK;
        } else if (socialType == 8) {
            type = SocialType.GOOGLE;
        } else if (socialType == 9) {
            type = SocialType.TWITTER;
        } else if (socialType == 10) {
            type = SocialType.YY;
        }
        // 未知类型时保留DTO的默认值
        if (type != null) {
            dto.socialType = type;
        }
        // Both animation fields get the same PassAnimIds.reopenAnimId, as in startLogin and
        // startRegister.
        dto.openExitAnimId = PassAnimIds.reopenAnimId;
        dto.closeEnterAnimId = PassAnimIds.reopenAnimId;
        passportSDK.loadThirdPartyLogin(new WebAuthListener() {
            @Override
            public void beforeSuccess(SapiAccount sapiAccount) {
            }

            @Override
            public void onSuccess(WebAuthResult webAuthResult) {

                HashMap map = toResultMap(webAuthResult, true);
                result.success(map);
            }

            @Override
            public void onFailure(WebAuthResult webAuthResult) {
                HashMap map = toResultMap(webAuthResult, false);
                result.success(map);
            }

            @Override
            public void onFinish() {
                // Keeps only the superclass behaviour; the result was already answered in
                // onSuccess or onFailure.
                super.onFinish();

            }
        }, dto);
    }

    public static void logout(MethodChannel.Result result) {
        // Answers true after the logout call returns, whatever the SDK did internally.
        SapiAccountManager.getInstance().logout();
        result.success(true);
    }

    private static String encodeOneKeySign(Context context, String sign) {
        // A sign needs at least 8 characters; otherwise the method returns null. The first 8
        // characters are kept as they are. The rest is joined with the encoded, upper-cased client
        // id, and that whole string is encoded again. For example, with a 12-character sign, the
        // output is the first 8 characters followed by encode(last 4 + encode(CLIENTID)). With
        // exactly 8 characters, the tail is empty, so only the encoded client id is encoded again.
        if (!TextUtils.isEmpty(sign) && sign.length() > 7) {
            return sign.substring(0, 8) + ByteEncoder.encode((sign.substring(8, sign.length())
                    + ByteEncoder.encode(SapiUtils.getClientId(context).toUpperCase().getBytes(), false)).getBytes(), false);
        } else {
            return null;
        }
    }

    /**
     * The common three-key answer shape used by the one-key, switch-account and guest-upgrade
     * flows.
     */
    private static HashMap buildResultMap(boolean isSuccess, int code, String msg) {
        HashMap map = new HashMap();
        map.put("isSuccess", isSuccess);
        map.put("resultCode", code);
        map.put("resultMsg", msg);
        return map;
    }

    public static void startLogin(Context context, final MethodChannel.Result result, Map<String, Object> params) {
        if (SapiAccountManager.getInstance().getSapiConfiguration() == null) {
            HashMap map = new HashMap();
            map.put("isSuccess", false);
            // Without a configuration it answers code 100 and loginType "unKnow", so this map has
            // the same four keys that toResultMap produces.
            map.put("resultCode", 100);
            map.put("resultMsg", "没有初始化");
            map.put("loginType", "unKnow");
            result.success(map);
            return;
        }
        PassportSDK passportSDK = PassportSDK.getInstance();
        WebLoginDTO dto = new WebLoginDTO();
        // A missing loginType entry leaves dto.loginType null, and the DTO is passed on unchanged
        // otherwise.
        String  loginType = (String) params.get("loginType");
        dto.openExitAnimId = PassAnimIds.reopenAnimId;
        dto.closeEnterAnimId = PassAnimIds.reopenAnimId;
        dto.loginType = loginType;
        try {
            passportSDK.startLogin(context, new WebAuthListener() {
                @SuppressLint("DefaultLocale")
                @Override
                public void onSuccess(WebAuthResult webAuthResult) {
                    HashMap map = toResultMap(webAuthResult, true);
                    result.success(map);
                }

                @Override
                public void onFailure(WebAuthResult webAuthResult) {
                    HashMap map = toResultMap(webAuthResult, false);
                    result.success(map);
                }
            }, dto);
        } catch (Exception e) {
        }
    }

    /**
     * Requires a session, because its bduss is sent with the request. Without one, a toast is
     * shown and the failure is answered.
     */
    public static void normalizeGuestAccount(final Activity activity, final MethodChannel.Result result, Map<String, Object> params) {
        if (SapiAccountManager.getInstance().getSession() == null) {
            Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show();
            result.success(buildResultMap(false, -1, "请先登录"));
            return;
        }
        NormalizeGuestAccountDTO dto = new NormalizeGuestAccountDTO();
        // The session was checked just above, so its bduss can be read here.
        dto.bduss = SapiAccountManager.getInstance().getSession().bduss;
        String title = (String) params.get("title");
        String subtitle = (String) params.get("subtitle");
        // title and subtitle are packed into a JSON string for dto.description. For example, "A"
        // and "B" give {"title":"A","subtitle":"B"}. With JSONObject, putting a null value removes
        // the key, so missing params give "{}".
        JSONObject json = new JSONObject();
        try {
            json.put("title", title);
            json.put("subtitle", subtitle);
        } catch (JSONException e) {
        }
        dto.description = json.toString();
        PassportSDK.getInstance().startNormalizeGuestAccount(activity, new NormalizeGuestAccountCallback() {

            @Override
            public void onFailure(NormalizeGuestAccountResult normalizeResult) {
                // 游客账号升级失败,返回失败信息
                HashMap map = buildResultMap(false, normalizeResult.getResultCode(), normalizeResult.getResultMsg());
                map.put("isAccountMerge", normalizeResult.isAccountMerge);
                map.put("normalizeWay", normalizeResult.getNormalizeWay());
                // isGuestAccount is read again inside the callback, so the answer reflects the
                // session after the upgrade attempt. This is the only key, besides isSuccess, that
                // depends on state outside the result object.
                map.put("isGuestAccount", isGuestAccount());
                result.success(map);
            }

            @Override
            public void onSuccess(NormalizeGuestAccountResult normalizeResult) {
                // 游客账号升级成功,返回成功信息
                HashMap map =  buildResultMap(true, normalizeResult.getResultCode(), normalizeResult.getResultMsg());
                map.put("isAccountMerge", normalizeResult.isAccountMerge);
                map.put("normalizeWay", normalizeResult.getNormalizeWay());
                // Same key set as the failure branch, so the Dart side can read both answers the
                // same way.
                map.put("isGuestAccount", isGuestAccount());
                result.success(map);
            }
        }, dto);
    }

    public static void startRegister(final MethodChannel.Result result, Map<String, Object> params) {
        PassportSDK passportSDK = PassportSDK.getInstance();
        // Registration uses the same animation setup as the login flows, and nothing from params
        // goes into the DTO.
        WebRegDTO dto = new WebRegDTO();

        dto.openExitAnimId = PassAnimIds.reopenAnimId;
        dto.closeEnterAnimId = PassAnimIds.reopenAnimId;
        passportSDK.startRegister(new WebAuthListener() {
            @Override
            public void beforeSuccess(SapiAccount sapiAccount) {
            }

            @Override
            public void onSuccess(WebAuthResult webAuthResult) {
                HashMap map = toResultMap(webAuthResult, true);
                result.success(map);
            }

            @Override
            public void onFailure(WebAuthResult webAuthResult) {
                HashMap map = toResultMap(webAuthResult, false);
                result.success(map);
            }
        }, dto);
    }

    public static void setGuestAccountLogin(boolean isGuest) {
        // Writes the flag into the object returned by getSapiConfiguration, the same configuration
        // whose presence startLogin and getTplStoken check.
        SapiAccountManager.getInstance().getSapiConfiguration().supportGuestAccountLogin = isGuest;
    }
}
