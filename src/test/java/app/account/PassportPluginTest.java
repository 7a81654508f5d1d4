/*
 * Robolectric tests for PassportPlugin that deliver method calls through the engine's DartExecutor
 * as Dart would and capture the one reply each call gives. Each test starts from the account
 * manager cleared of sessions, accounts and configuration, with the plugin added to a fresh engine
 * attached to an activity. The call helpers fold success, error and notImplemented into one
 * comparable value; assertFlows runs tables of calls and checks each reply and any toast. Messages
 * the plugin sends to Dart are read back from the executor's sent list.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Build;

import com.baidu.sapi2.SapiAccount;
import com.baidu.sapi2.SapiAccountManager;
import com.baidu.sapi2.SapiConfiguration;
import com.baidu.sapi2.result.SapiResult;
import com.baidu.sapi2.utils.enums.Domain;
import com.baidu.sapi2.utils.enums.FastLoginFeature;
import com.baidu.sofire.ac.FH;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PassportPluginTest {
    /**
     * These markers are compared by identity with assertSame, so a real reply with the same text
     * cannot pass for them; NO_REPLY remains when the handler has not answered by the time deliver
     * returns.
     */
    private static final Object NO_REPLY = "(no reply)";
    private static final Object NOT_IMPLEMENTED = "(not implemented)";
    /**
     * ABSENT requires the reply to lack the key, whereas a null expected value passes whether the
     * key is missing or maps to null.
     */
    private static final Object ABSENT = "(absent)";
    /**
     * The SDK result code and message that the service flows are expected to answer with in these
     * tests.
     */
    private static final int CODE = SapiResult.ERROR_CODE_UNREACHABLE;
    private static final String MSG = SapiResult.ERROR_MSG_UNREACHABLE;
    /**
     * Both the resultMsg and the toast text when a flow needs a signed-in account.
     */
    private static final String LOGIN_FIRST = "请先登录";

    /**
     * JUnit builds a new test instance per method, so every test gets its own activity, engine and
     * plugin.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final FlutterEngine engine = new FlutterEngine(activity);
    private final DartExecutor dart = engine.getDartExecutor();
    private final SapiAccountManager manager = SapiAccountManager.getInstance();
    private final PassportPlugin plugin = new PassportPlugin();

    @Before
    public void attachPluginToEmptySdk() {
        // The SDK stand-in is a process singleton: clear what earlier tests left in it.
        manager.logout();
        // With every stored account removed, isLogin starts false and getLoginAccounts starts
        // empty.
        for (SapiAccount account : manager.getLoginAccounts()) {
            manager.removeLoginAccount(account);
        }
        // Resets the configuration so tests that skip passInit see an uninitialised SDK.
        manager.init(null);
        engine.getPlugins().add(plugin);
        // The attached activity is the context the plugin's flows and toasts use, as the
        // configuration-change check at the end confirms.
        engine.attachToActivity(activity);
    }

    /**
     * Arguments alternate key and value: map("a", 1, "b", 2) gives {a=1, b=2}; an odd count throws
     * ArrayIndexOutOfBoundsException, a non-String key ClassCastException, and a repeated key
     * keeps its last value.
     */
    private static HashMap<String, Object> map(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** Delivers a call as Dart does and gives its one reply. */
    private Object call(String method, Object... args) {
        // args are read as key and value pairs through map.
        return call(method, map(args));
    }

    private Object call(String method, HashMap<String, Object> args) {
        // A one-element array lets the anonymous Result store the reply; it is read as soon as
        // deliver returns, so only a synchronous reply is seen.
        Object[] reply = {NO_REPLY};
        dart.deliver("passflutter", new MethodCall(method, args), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = result;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                // Errors become "error " plus the code, so code x compares equal to "error x";
                // message and details are dropped.
                reply[0] = "error " + errorCode;
            }

            @Override
            public void notImplemented() {
                reply[0] = NOT_IMPLEMENTED;
            }
        });
        return reply[0];
    }

    private Object passInit(Object... overrides) {
        // Base arguments: the fast-login list holds an unknown name and a duplicate, qqAppID is
        // empty and xiaoAppID is a Long above int range, cases the configuration test checks.
        HashMap<String, Object> args = map("tpl", "tpl1", "appId", "1", "signKey", "key",
                "sofireAppKey", "sk", "sofireSecretKey", "ss", "sofireHosted", 3,
                "fastLoginSupportList", new ArrayList<>(Arrays.asList("qq_sso", "nope", "yy", "qq_sso")),
                "enableShare", true, "wxAppID", "wx", "qqAppID", "", "xiaoAppID", 12345678901L,
                "domain", "qa", "supportMultipleAccounts", true, "supportGuestAccountLogin", true,
                "windowShowAnimId", 2);
        // Overrides replace base values key by key; a null override keeps the key with a null
        // value rather than removing it.
        args.putAll(map(overrides));
        return call("passInit", args);
    }

    private SapiAccount signIn(String uid, boolean guest) {
        SapiAccount account = new SapiAccount();
        account.uid = uid;
        // bduss and displayname derive from uid, e.g. uid "7" gives "bduss7" and "name7", which
        // logout and session replies are checked against.
        account.bduss = "bduss" + uid;
        account.displayname = "name" + uid;
        account.guestAccount = guest;
        // validate signs the account in as the current session, which the plugin forwards to Dart
        // as onLoginStatusChange.
        manager.validate(account);
        return account;
    }

    private List<String> sentToDart() {
        List<String> sent = new ArrayList<>();
        // Only method names are kept, in send order, so tests can compare sequences.
        for (DartExecutor.Message message : dart.getSentMessages()) {
            sent.add(message.method);
        }
        return sent;
    }

    private static void assertReply(String method, Object expected, Object actual) {
        // Non-map expectations compare whole values; map expectations check only the listed keys,
        // so extra keys in the reply pass.
        if (!(expected instanceof Map)) {
            assertEquals(method, expected, actual);
            return;
        }
        // A non-map reply fails here with ClassCastException and a null reply fails on the lookup
        // with NullPointerException.
        Map<?, ?> reply = (Map<?, ?>) actual;
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) expected).entrySet()) {
            if (entry.getValue() == ABSENT) {
                assertFalse(method + " " + entry.getKey(), reply.containsKey(entry.getKey()));
            } else {
                assertEquals(method + " " + entry.getKey(), entry.getValue(), reply.get(entry.getKey()));
            }
        }
    }

    private static HashMap<String, Object> result(boolean success, int code, String msg, Object... extra) {
        // Builds the shared result shape, with extra adding flow-specific keys, e.g. result(false,
        // 100, msg, "loginType", "unKnow").
        HashMap<String, Object> map = map("isSuccess", success, "resultCode", code, "resultMsg", msg);
        map.putAll(map(extra));
        return map;
    }

    /** Rows of {method, args, expected reply}; a null expected toast means none. */
    private void assertFlows(Object[][] rows) {
        for (Object[] row : rows) {
            // The count taken before each call lets a fourth column demand exactly one new toast
            // with that text; three-column rows do not check toasts.
            int toasts = ShadowToast.shownToastCount();
            // row[1] holds the key and value pairs for call.
            assertReply((String) row[0], row[2], call((String) row[0], (Object[]) row[1]));
            if (row.length > 3) {
                assertEquals(row[0] + " toast", toasts + 1, ShadowToast.shownToastCount());
                assertEquals(row[3], ShadowToast.getTextOfLatestToast());
            }
        }
    }

    @Test
    public void platformVersionUnknownMethodAndDetach() {
        // The reply embeds the runtime's release string.
        assertEquals("Android Version -- " + Build.VERSION.RELEASE, call("getPlatformVersion"));
        assertSame(NOT_IMPLEMENTED, call("noSuchMethod"));
        // After destroy the channel has no handler, so even a known method answers notImplemented.
        engine.destroy();
        assertSame(NOT_IMPLEMENTED, call("getPlatformVersion"));
    }

    @Test
    public void passInitConfiguresSdkAndForwardsItsCallbacksToDart() {
        // passInit replies with an empty string when it completes.
        assertEquals("", passInit());
        SapiConfiguration config = manager.getSapiConfiguration();
        assertEquals("tpl1", config.tpl);
        assertEquals(3, config.sofireHostID);
        // Unknown names are dropped and duplicates kept in order: qq_sso, nope, yy, qq_sso becomes
        // TX_QQ_SSO, YY_SSO, TX_QQ_SSO.
        assertEquals(Arrays.asList(FastLoginFeature.TX_QQ_SSO, FastLoginFeature.YY_SSO, FastLoginFeature.TX_QQ_SSO),
                config.fastLoginFeatureList);
        assertTrue(config.enableShare);
        assertEquals("wx", config.wxAppID);
        // An empty qqAppID is stored as null.
        assertNull(config.qqAppID);
        assertEquals(12345678901L, config.xiaoAppID);
        assertEquals(Domain.DOMAIN_QA, config.environment);
        assertTrue(config.supportGuestAccountLogin);
        assertFalse(config.supportGestureSlide);
        // windowShowAnimId 2 selects the PassAnimIds pair, while 1 later leaves the ids at 0.
        assertEquals(PassAnimIds.openAnimId, config.activityOpenAnimId);
        assertEquals(PassAnimIds.exitAnimId, config.activityExitAnimId);

        SapiAccount account = signIn("7", false);
        manager.logout();
        // Sign-in and sign-out are forwarded in order, and the logout message carries the uid and
        // bduss of the account that left.
        assertEquals(Arrays.asList("onLoginStatusChange", "onLogoutSuccess"), sentToDart());
        Map<?, ?> logout = (Map<?, ?>) dart.getSentMessages().get(1).arguments;
        assertEquals("7", logout.get("uid"));
        assertEquals(account.bduss, logout.get("bduss"));

        // Optional keys absent, an Integer xiaoAppID, other domain and animation: defaults stay.
        passInit("fastLoginSupportList", null, "enableShare", null, "wxAppID", null, "xiaoAppID", 0,
                "domain", "online", "windowShowAnimId", 1, "supportGuestAccountLogin", false);
        // The second passInit rebuilds the configuration: null values fall back to defaults and an
        // Integer xiaoAppID is accepted as well as a Long.
        config = manager.getSapiConfiguration();
        assertEquals(Arrays.asList(), config.fastLoginFeatureList);
        assertFalse(config.enableShare);
        assertNull(config.wxAppID);
        assertEquals(0, config.xiaoAppID);
        assertEquals(Domain.DOMAIN_ONLINE, config.environment);
        assertFalse(config.supportGuestAccountLogin);
        assertEquals(0, config.activityOpenAnimId);

        // A handler that throws is answered with an error, as the engine does.
        assertEquals("error error", passInit("sofireHosted", null));
    }

    @Test
    public void beforePassInitNothingIsSignedInAndLoginsAnswerCode100() {
        // Before passInit both login entries answer code 100 with loginType "unKnow".
        HashMap<String, Object> notInitialised = result(false, 100, "没有初始化", "loginType", "unKnow");
        assertFlows(new Object[][] {
            {"isLogin", new Object[0], false},
            {"startLogin", new Object[] {"loginType", "sms"}, notInitialised},
            {"startJoinLogin", new Object[] {"loginType", "sms", "agreement", new HashMap<>()}, notInitialised},
        });
    }

    @Test
    public void signedInAccountJobs() {
        passInit();
        // A guest sign-in makes isGuestAccount true.
        SapiAccount first = signIn("1", true);
        assertEquals(true, call("isLogin"));
        assertEquals(true, call("isGuestAccount"));
        Map<?, ?> session = (Map<?, ?>) call("getSession");
        assertEquals("1", session.get("uid"));
        assertEquals("name1", session.get("displayname"));
        assertEquals(FH.gz(activity), session.get("zId"));
        // The stoken comes from the sign-in servers, which answer with a failure here.
        assertEquals("", call("getSToken", "tpl", "tpl1"));

        // Turning guest login off through the channel changes the live configuration at once.
        assertEquals("", call("supportGuestAccountLogin", "isSupport", false));
        assertFalse(manager.getSapiConfiguration().supportGuestAccountLogin);

        SapiAccount second = signIn("2", false);
        // Syncing the uid already current, or an unknown uid, leaves the session unchanged.
        assertEquals("", call("syncSApiAccount", "uId", "1"));
        assertSame(first, manager.getSession());
        assertEquals("", call("syncSApiAccount", "uId", "9"));
        assertSame(first, manager.getSession());

        // Removing the current account signs it out first.
        assertEquals("", call("removeLoginAccount", "uId", "1"));
        assertNull(manager.getSession());
        // Only the removed account goes; the other stays stored.
        assertEquals(Arrays.asList(second), manager.getLoginAccounts());
        assertTrue(sentToDart().contains("onLogoutSuccess"));

        // Making second current and removing uid 1 again, which is no longer stored, changes
        // nothing.
        manager.validate(second);
        assertEquals("", call("removeLoginAccount", "uId", "1"));
        assertSame(second, manager.getSession());
        // logOut answers true, after which both status queries answer false.
        assertEquals(true, call("logOut"));
        assertEquals(false, call("isLogin"));
        assertEquals(false, call("isGuestAccount"));
    }

    @Test
    public void serviceFlowsAnswerTheirFailurePathWhenSignedIn() {
        passInit();
        signIn("1", false);
        // Web-based login flows expect loginType null, which passes whether that key is missing or
        // null.
        HashMap<String, Object> webAuth = result(false, CODE, MSG, "loginType", null);
        HashMap<String, Object> agreement = map("terms", "https://example.invalid/terms");
        // getOneKeyLoginIsAvailable also shows a toast, loadBindWidget pairs isSuccess true with
        // the failure code, and loadAccountCenter answers a plain true.
        assertFlows(new Object[][] {
            {"getOneKeyLoginIsAvailable", new Object[0], result(false, CODE, MSG, "enable", false), "一键登录不可用"},
            {"loadOneKeyLogin", new Object[] {"sign", "SGN12345abcdef"}, result(false, CODE, MSG)},
            {"startLogin", new Object[] {"loginType", "sms"}, webAuth},
            {"startJoinLogin", new Object[] {"loginType", "sms", "agreement", agreement}, webAuth},
            {"loadThirdPartyLogin", new Object[] {"socialType", 2}, webAuth},
            {"startRegister", new Object[0], webAuth},
            {"startNormalizeGuestAccount", new Object[] {"title", "t"},
                result(false, CODE, MSG, "isAccountMerge", false, "normalizeWay", 0, "isGuestAccount", false)},
            {"loadAccountCenter", new Object[] {"check", true, "handleLogin", true, "hidePersonData", true,
                "hideRealName", true, "thirdParty", true}, true},
            {"loadBindWidget", new Object[] {"bindType", 2}, result(true, CODE, MSG)},
            {"loadSwitchAccount", new Object[0], result(false, CODE, MSG)},
            {"getUserInfo", new Object[0], result(false, CODE, MSG, "uid", null)},
            {"setPortrait", new Object[] {"imgBytes", new byte[] {1}}, result(false, CODE, MSG, "portraitHttps", null)},
            {"invokeV2Share", new Object[0], result(false, -1, "没有可互通帐号", "loginType", "")},
            {"faceIDVerify", new Object[] {"name", "n", "idCardNo", "1", "bduss", "b", "subPro", "p",
                "faceLoginGuide", false, "faceLoginSwitch", false}, result(false, CODE, MSG, "step", 3)},
            {"verifyUserFaceIDWithCertInfo", new Object[] {"name", "n", "idCardNo", "1", "subPro", "p"},
                result(false, CODE, MSG, "step", ABSENT)},
            {"faceIdCheckWithLoadAccountRealName", new Object[] {"subPro", "p"}, result(false, CODE, MSG, "step", 1)},
            {"faceIdCheckWithUnRealName", new Object[] {"subPro", "p"}, result(false, CODE, MSG, "step", 1)},
            {"faceLoginStatusCheck", new Object[] {"subPro", "p"}, result(false, CODE, MSG, "step", 0)},
        });
        // Neither the account centre nor the switch-account page reported a bduss change.
        assertEquals(Arrays.asList("onLoginStatusChange"), sentToDart());
    }

    @Test
    public void flowsThatNeedASessionAnswerWithoutOne() {
        passInit();
        // Without a session, getSession answers null and getSToken an empty string; the face
        // checks answer code 0 and the other guarded flows -1, each toasting LOGIN_FIRST, and only
        // faceIdCheckWithUnRealName still reports a step.
        assertFlows(new Object[][] {
            {"getSession", new Object[0], null},
            {"getSToken", new Object[] {"tpl", "tpl1"}, ""},
            {"getUserInfo", new Object[0], result(false, -1, LOGIN_FIRST)},
            {"setPortrait", new Object[] {"imgBytes", new byte[] {1}}, result(false, -1, LOGIN_FIRST)},
            {"faceIdCheckWithLoadAccountRealName", new Object[] {"subPro", "p"},
                result(false, 0, LOGIN_FIRST, "step", ABSENT), LOGIN_FIRST},
            {"faceIdCheckWithUnRealName", new Object[] {"subPro", "p"}, result(false, 0, LOGIN_FIRST, "step", 1), LOGIN_FIRST},
            {"faceLoginStatusCheck", new Object[] {"subPro", "p"}, result(false, 0, LOGIN_FIRST, "step", ABSENT), LOGIN_FIRST},
            {"loadSwitchAccount", new Object[0], result(false, -1, LOGIN_FIRST), LOGIN_FIRST},
            {"startNormalizeGuestAccount", new Object[0], result(false, -1, LOGIN_FIRST), LOGIN_FIRST},
            {"loadBindWidget", new Object[] {"bindType", 1}, result(false, -1, LOGIN_FIRST), LOGIN_FIRST},
            {"loadAccountCenter", new Object[0], true, LOGIN_FIRST},
        });

        // After a configuration change, calls use the recreated activity.
        Activity recreated = Robolectric.setupActivity(Activity.class);
        // Detaching for a configuration change and reattaching with a binding that returns the new
        // activity must move later flows onto it.
        plugin.onDetachedFromActivityForConfigChanges();
        plugin.onReattachedToActivityForConfigChanges(() -> recreated);
        call("loadBindWidget", "bindType", 1);
        // The toast's mContext field, read reflectively, shows which context built it.
        assertSame(recreated, ReflectionHelpers.getField(ShadowToast.getLatestToast(), "mContext"));
    }
}
