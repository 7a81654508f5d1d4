/*
 * Bridges a Flutter method channel named "passflutter" to the account SDK on Android. Attaching to
 * the engine creates the channel and keeps the application context, and the activity hooks keep
 * the current activity for screen-based flows. Dart must call passInit first: it saves the
 * configuration map, installs SDK callbacks that push events back over the same channel, and then
 * builds and installs the SDK configuration. onMethodCall then routes each method name either to a
 * direct reply or to a bridge helper, which takes over the Result and replies itself. When the SDK
 * asks to be initialized again, the saved map from the last passInit is replayed through initSdk.
 */
package app.account;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.baidu.sapi2.SapiAccount;
import com.baidu.sapi2.SapiAccountManager;
import com.baidu.sapi2.SapiConfiguration;
import com.baidu.sapi2.callback.GlobalCallback;
import com.baidu.sapi2.callback.TidConvertSidCallback;
import com.baidu.sapi2.utils.enums.Domain;
import com.baidu.sapi2.utils.enums.FastLoginFeature;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** PassportPlugin */
public class PassportPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private MethodChannel channel;
  /**
   * Application context from the engine binding, used to build the SDK configuration and for
   * session, token and login calls that do not need an activity.
   */
  private Context appContext;
  /**
   * Configuration map from the most recent passInit, replayed when the SDK requests
   * re-initialization; it is null until passInit has run.
   */
  private HashMap<String, Object> savedArgs;
  /**
   * Current activity, or null between detach and the next attach; activity-based handlers receive
   * whatever is stored at call time.
   */
  private Activity activity;

  /**
   * Converts feature names into an array sized to the number of recognized names, so unknown names
   * shrink it and a null list gives an empty array.
   */
  private FastLoginFeature[] toFastLoginFeatureArray(ArrayList<String> supportList) {
    List<FastLoginFeature> fastLoginFeatures = parseFastLoginFeatures(supportList);

    FastLoginFeature[] fastLoginFeatureArray = new FastLoginFeature[fastLoginFeatures.size()];
    fastLoginFeatures.toArray(fastLoginFeatureArray);
    return fastLoginFeatureArray;
  }

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    // The channel name must match the one used on the Dart side, or no calls arrive here.
    channel = new MethodChannel(flutterPluginBinding.getFlutterEngine().getDartExecutor(), "passflutter");
    channel.setMethodCallHandler(this);
    appContext = flutterPluginBinding.getApplicationContext();
  }

  // START native functions
  @NonNull
  public static List<FastLoginFeature> parseFastLoginFeatures(ArrayList<String> names) {
    List<FastLoginFeature> result = new ArrayList<>();
    if (names == null) {
      return result;
    }
    for (int i = 0; i < names.size(); i++) {
      String name = names.get(i);
      if (name.equals("tweixin_sso")) {
        result.add(FastLoginFeature.TX_WEIXIN_SSO);
      } else if (name.equals("tsina_sso")) {
        result.add(FastLoginFeature.SINA_WEIBO_SSO);
      } else if (name.equals("tsina")) {
        result.add(FastLoginFeature.SINA_WEIBO_WEBVIEW);
      } else if (name.equals("qq_sso")) {
        result.add(FastLoginFeature.TX_QQ_SSO);
      } else if (name.equals("qr_app_login")) {
        result.add(FastLoginFeature.QR_LOGIN);
      } else if (name.equals("huawei_login")) {
        result.add(FastLoginFeature.HUAWEI_LOGIN);
      } else if (name.equals("meizu_sso")) {
        result.add(FastLoginFeature.MEIZU_SSO);
      } else if (name.equals("xiaomi_sso")) {
        result.add(FastLoginFeature.XIAOMI_SSO);
      } else if ("yy".equals(name)) {
        result.add(FastLoginFeature.YY_SSO);
      } else if ("glory_login".equals(name)) {
        result.add(FastLoginFeature.GLORY_LOGIN);
      }
    }
    return result;
  }

  /**
   * Reads the passInit map into a configuration builder and installs the result in the SDK. Values
   * that are unboxed to primitives (sofireHosted, xiaoAppID, supportMultipleAccounts,
   * supportGuestAccountLogin, windowShowAnimId) must be present, or unboxing null throws
   * NullPointerException.
   */
  private void initSdk(HashMap<String, Object> config) {
    SapiConfiguration.Builder builder;
    String tpl = (String) config.get("tpl");
    String appId = (String) config.get("appId");
    String signKey = (String) config.get("signKey");
    String sofireAppKey = (String) config.get("sofireAppKey");
    String sofireSecretKey = (String) config.get("sofireSecretKey");
    int sofireHosted = (Integer) config.get("sofireHosted");
    
    // enableShare is optional and defaults to false when the key is missing.
    boolean enableShare = false;
    if (config.get("enableShare") != null) {
      enableShare = (Boolean) config.get("enableShare");
    }

    // A missing list flows through toFastLoginFeatureArray as an empty feature array.
    ArrayList<String> fastLoginSupportList = (ArrayList<String>) config.get("fastLoginSupportList");
    
    builder = new SapiConfiguration.Builder(appContext);
    // Apart from the values read from the map, these UI and login options are fixed and are set
    // the same way on every initialization.
    builder.setProductLineInfo(tpl, appId, signKey)
      .sofireSdkConfig(sofireAppKey, sofireSecretKey, sofireHosted)
      .fastLoginSupport(toFastLoginFeatureArray(fastLoginSupportList))
      .enableShare(enableShare)
      .setShowCloseBtn(true)
      .setDarkMode(false)
      .showBottomBack(true)
      .customActionBar(true)
      .setSupportTouchLogin(true)
      .setSupportFaceLogin(true)
      .isHideLoginHelpEntrance(true)
      .isNewLogin(true)
      .setAgreeDangerousProtocol(true);

    String wxAppId = (String) config.get("wxAppID");
    String qqAppId = (String) config.get("qqAppID");
    String sinaAppId = (String) config.get("sinaAppID");
    // Missing or empty third-party ids skip their setter entirely, so an empty string is never
    // passed to the builder.
    if (!TextUtils.isEmpty(wxAppId)) {
      builder.wxAppID(wxAppId);
    }
    if (!TextUtils.isEmpty(qqAppId)) {
      builder.qqAppID(qqAppId);
    }
    if (!TextUtils.isEmpty(sinaAppId)) {
      builder.sinaAppID(sinaAppId);
    }
    // Dart integers arrive as Integer when they fit in 32 bits and as Long otherwise, so both are
    // accepted and widened; for example 123 arrives as Integer and becomes 123L. A value of zero
    // or below skips the setter.
    long xiaoAppId = config.get("xiaoAppID") instanceof Integer ? (int) config.get("xiaoAppID") : (long) config.get("xiaoAppID");
    if (xiaoAppId > 0) {
      builder.xiaoAppID(xiaoAppId, "https://passport.baidu.com");
    }

    String meiZuAppId = (String) config.get("meiZuAppID");
    if (!TextUtils.isEmpty(meiZuAppId)) {
      // The callback address is built from the online domain even when "qa" is chosen below,
      // because the environment is only decided afterwards.
      builder.meizuLoginConfig(meiZuAppId, Domain.DOMAIN_ONLINE.getURL(false) + "/phoenix/account/afterauth");
    }

    String twitterOauthConfig = (String) config.get("twitterOauthConfig");
    if (!TextUtils.isEmpty(twitterOauthConfig)) {
      builder.twitterOauthConfig(twitterOauthConfig);
    }

    // 是否为Google OAuth授权登录
    String googleOauthConfig = (String) config.get("googleOauthConfig");
    if (!TextUtils.isEmpty(googleOauthConfig)) {
      builder.googleOauthConfig(googleOauthConfig);
    }

    // 是否为YY授权登录
    String yyOauthConfig = (String) config.get("yyOauthConfig");
    if (!TextUtils.isEmpty(yyOauthConfig)) {
      builder.yyOauthConfig(yyOauthConfig);
    }

    // 跨设备授权登录的百度云appId
    String bdOauthAppId = (String) config.get("bdOauthAppId");
    if (!TextUtils.isEmpty(bdOauthAppId)) {
      builder.bdOauthAppId(bdOauthAppId);
    }

    // 设置域名类型
    String domainName = (String) config.get("domain");
    Domain domain = Domain.DOMAIN_ONLINE;
    // Only the exact string "qa" selects the test environment; a missing value or any other value
    // stays on the online domain.
    if (!TextUtils.isEmpty(domainName) && domainName.equals("qa")){
      domain = Domain.DOMAIN_QA;
    }
    builder.setRuntimeEnvironment(domain);

    String customThemeUrl = (String) config.get("customThemeUrl");
    if (!TextUtils.isEmpty(customThemeUrl)) {
      builder.skin(customThemeUrl);
    }
    // Builder settings must be made before build(); the two fields after it are set directly on
    // the built object, which works only because init receives that same object afterwards.
    builder.setSupportMultipleAccounts((boolean) config.get("supportMultipleAccounts"));
    SapiConfiguration sapiConfiguration = builder.build();
    sapiConfiguration.supportGestureSlide = false;
    sapiConfiguration.supportGuestAccountLogin = (boolean) config.get("supportGuestAccountLogin");
    int windowShowAnimId = (Integer) config.get("windowShowAnimId");

    // Only style 2 replaces the open and exit animations; any other value leaves them as the built
    // configuration set them.
    if (windowShowAnimId == 2) {
      sapiConfiguration.activityOpenAnimId = PassAnimIds.openAnimId;
      sapiConfiguration.activityExitAnimId = PassAnimIds.exitAnimId;
    }

    // init runs last so the SDK receives the configuration with every post-build field already
    // set.
    SapiAccountManager.getInstance().init(sapiConfiguration);
  }

  /**
   * Installs the SDK-wide hooks that forward events to Dart; passInit calls it before initSdk so
   * the hooks exist when initialization runs.
   */
  private void registerCallbacks() {
    // 设置全局回调
    SapiAccountManager.setGlobalCallback(new GlobalCallback() {
      @Override
      public void onLoginStatusChange() {
        Log.e("PassflutterPlugin", "login status change");
        // Pushes the event to Dart with an empty string as payload and does not wait for a reply.
        channel.invokeMethod("onLoginStatusChange", "");
      }

      @Override
      public void onLogoutSuccess(SapiAccount sapiAccount) {
        super.onLogoutSuccess(sapiAccount);
        // A null account still sends the event, with an empty map, so Dart always learns of the
        // logout.
        HashMap sapiAccountInfo = new HashMap();
        if (null != sapiAccount) {
          sapiAccountInfo.put("uid", sapiAccount.uid);
          sapiAccountInfo.put("displayname", sapiAccount.displayname);
          sapiAccountInfo.put("username", sapiAccount.username);
          sapiAccountInfo.put("email", sapiAccount.email);
          sapiAccountInfo.put("phone", sapiAccount.phone);
          sapiAccountInfo.put("bduss", sapiAccount.bduss);
          sapiAccountInfo.put("app", sapiAccount.app);
          sapiAccountInfo.put("ptoken", sapiAccount.getPtoken());
          sapiAccountInfo.put("portrait", sapiAccount.getSocialPortrait());
        }
        channel.invokeMethod("onLogoutSuccess", sapiAccountInfo);
        Log.e("PassflutterPlugin", "logout out success");
      }

      @Override
      public void onNeedInitPassSdk() {
        // Re-initializes with the map saved by the last passInit, so the SDK gets the same
        // configuration again.
        initSdk(savedArgs);
      }
    });

    SapiAccountManager.registerCheckUrlIsAvailableListener(new SapiAccountManager.CheckUrlIsAvailableListener() {
      @Override
      public boolean onCheckUrlIsAvailable(String url) {
        // Every URL is reported as available; pages are passed to Dart via handleWebPageUrl
        // instead of being filtered here.
        return true;
      }
      @Override
      public void handleWebPageUrl(String url) {
        channel.invokeMethod("handleWebPageUrl", url);
      }
    });
    SapiAccountManager.setTidConvertSidCallback(new TidConvertSidCallback() {


      @Override
      public String tidConvertSid(String[] pids) {
        Log.d("PassflutterPlugin", "current thread = " + Thread.currentThread().getName());

        // Returns the array's string form with a fixed suffix, so ["a", "b"] gives "[a, b]test".
        return Arrays.toString(pids) + "test";
      }
    });
  }

  // END native functions

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
    // Arguments are treated as a map; a call sent without arguments leaves args null, which only
    // branches that do not read args can handle.
    HashMap<String, Object> args = (HashMap<String, Object>)call.arguments;
    // Branches that fall through to the end send reply, so an empty string is the reply when a
    // branch does not set it.
    Object reply = "";
    // Branches that end with return hand the Result to a helper that must reply exactly once; the
    // remaining branches fall through to the single reply at the end.
    if (call.method.equals("getPlatformVersion")) {
      reply = "Android Version -- " + Build.VERSION.RELEASE;
    } else if (call.method.equals("passInit")) {
      savedArgs = args;
      registerCallbacks();
      initSdk(args);
    } else if (call.method.equals("isLogin")) {
      // Before the SDK has a configuration, the answer is false at once instead of querying login
      // state.
      if (SapiAccountManager.getInstance().getSapiConfiguration() == null) {
        result.success(false);
        return;
      }
      reply = SapiBridge.isLogin();
    } else if (call.method.equals("supportGuestAccountLogin")) {
      Boolean isSupport = (Boolean) args.get("isSupport");
      SapiBridge.setGuestAccountLogin(isSupport);
    } else if (call.method.equals("isGuestAccount")) {
      reply = SapiBridge.isGuestAccount();
    } else if (call.method.equals("getOneKeyLoginIsAvailable")) {
      SapiBridge.checkOneKeyLoginAvailable(activity, result, args);
      return;
    } else if (call.method.equals("loadOneKeyLogin")) {
      SapiBridge.oneKeyLogin(activity, result, args);
      return;
    } else if (call.method.equals("startNormalizeGuestAccount")) {
      SapiBridge.normalizeGuestAccount(activity, result, args);
      return;
    } else if (call.method.equals("startLogin")) {
      SapiBridge.startLogin(appContext, result, args);
      return;
    } else if (call.method.equals("loadThirdPartyLogin")) {
      SapiBridge.thirdPartyLogin(result, (Integer)args.get("socialType"));
      return;
    } else if (call.method.equals("startJoinLogin")) {
      WebLoginHandler.startWebLogin(activity, result, args);
      return;
    } else if (call.method.equals("startRegister")) {
      SapiBridge.startRegister(result, args);
      return;
    } else if (call.method.equals("getSession")) {
        SapiBridge.getSessionInfo(result, appContext);
        return;
    } else if (call.method.equals("getSToken")) {
        String tpl = (String) args.get("tpl");
        SapiBridge.getTplStoken(result, appContext, tpl);
        return;
    } else if (call.method.equals("logOut")) {
        SapiBridge.logout(result);
        return;
    } else if (call.method.equals("loadAccountCenter")) {
      // The account center gets the channel so it can send later events, and this call replies
      // true at once without waiting for the screen.
      PassportBridge.openAccountCenter(activity, channel, args);
      reply = true;
    } else if (call.method.equals("loadBindWidget")) {
      PassportBridge.loadBindWidget(activity, result, args);
      return;
    } else if (call.method.equals("syncSApiAccount")) {
      String uId = (String) args.get("uId");
      PassportBridge.validateAccount(activity, result, uId);
      return;
    } else if (call.method.equals("removeLoginAccount")) {
      String uId = (String) args.get("uId");
      PassportBridge.removeAccount(activity, result, uId);
      return;
    } else if (call.method.equals("loadSwitchAccount")) {
      SapiBridge.loadSwitchAccount(activity, result, channel);
      return;
    } else if (call.method.equals("faceIDVerify")) {
      String name = (String) args.get("name");
      String certNo = (String) args.get("idCardNo");
      String verifyToken = (String) args.get("bduss");
      String subPro = (String)args.get("subPro");
      boolean faceLoginGuide = (boolean)args.get("faceLoginGuide");
      boolean faceLoginSwitch = (boolean)args.get("faceLoginSwitch");
      FaceLoginHandler.verifyFace(activity, result, faceLoginGuide, faceLoginSwitch, name, certNo, verifyToken, subPro);
      return;
    } else if (call.method.equals("verifyUserFaceIDWithCertInfo")) {
      String name = (String) args.get("name");
      String certNo = (String) args.get("idCardNo");
      String subPro = (String)args.get("subPro");
      FaceLoginHandler.verifyFaceWithCertInfo(activity, result, name, certNo, subPro);
      return;
    } else if (call.method.equals("faceIdCheckWithLoadAccountRealName")) {
      String subPro = (String)args.get("subPro");
      FaceLoginHandler.startFaceVerify(activity, result, subPro);
      return;
    } else if (call.method.equals("faceIdCheckWithUnRealName")) {
      String subPro = (String)args.get("subPro");
      FaceLoginHandler.startNetdiskVerify(activity, result, subPro);
      return;
    } else if (call.method.equals("faceLoginStatusCheck")) {
      String subPro = (String)args.get("subPro");
      FaceLoginHandler.startFaceLogin(activity, result, subPro);
      return;
    } else if (call.method.equals("setPortrait")) {
      byte[] portraitData = (byte[]) args.get("imgBytes");
      PassportBridge.setPortrait(activity, result, portraitData);
      return;
    } else if (call.method.equals("getUserInfo")) {
      PassportBridge.getUserInfo(activity, result);
      return;
    } else if (call.method.equals("invokeV2Share")) {
      PassportBridge.getShareModels(activity, result);
      return;
    } else {
      // Unknown method names are answered with notImplemented, so Dart receives a
      // MissingPluginException rather than a silent empty reply.
      result.notImplemented();
      return;
    }
    result.success(reply);
    return;

  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    // Only the handler is cleared; SDK callbacks still hold this channel and may still call
    // invokeMethod on it.
    channel.setMethodCallHandler(null);
  }

  @Override
  public void onAttachedToActivity(ActivityPluginBinding binding) {
    // The activity is captured on attach, and again when it is recreated, for all later
    // activity-based calls.
    activity = binding.getActivity();
  }

  @Override
  public void onDetachedFromActivity() {
    // Activity-based calls made after this point receive a null activity.
    activity = null;
  }

  @Override
  public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    activity = binding.getActivity();
  }

  /**
   * The old activity is kept through a configuration change until the reattach callback replaces
   * it.
   */
  @Override
  public void onDetachedFromActivityForConfigChanges() {
  }
}
