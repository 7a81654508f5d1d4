/*
 * Stand-in for the sign-in (passport) SDK, which no registry serves: the account manager.
 * It keeps the account state in memory: the configuration given to init, the session, the login
 * accounts, and the global callbacks. validate(account) makes an account the session (how a test
 * or a try signs in) and reports a login status change; logout ends the session and reports it.
 * Flows that need the sign-in service answer its failure path (SapiResult.unreachable).
 */
package com.baidu.sapi2;

import com.baidu.sapi2.callback.GlobalCallback;
import com.baidu.sapi2.callback.OneKeyLoginCallback;
import com.baidu.sapi2.callback.ShareModelCallback;
import com.baidu.sapi2.callback.TidConvertSidCallback;
import com.baidu.sapi2.result.OneKeyLoginResult;
import com.baidu.sapi2.result.SapiResult;

import java.util.ArrayList;
import java.util.List;

public class SapiAccountManager {
    private static final SapiAccountManager INSTANCE = new SapiAccountManager();
    private static GlobalCallback globalCallback = new GlobalCallback();
    private static CheckUrlIsAvailableListener checkUrlIsAvailableListener;
    private static TidConvertSidCallback tidConvertSidCallback;

    private final SapiAccountService accountService = new SapiAccountService();
    private final List<SapiAccount> loginAccounts = new ArrayList<>();
    private SapiConfiguration configuration;
    private SapiAccount session;

    public interface CheckUrlIsAvailableListener {
        boolean onCheckUrlIsAvailable(String url);

        void handleWebPageUrl(String url);
    }

    public static SapiAccountManager getInstance() {
        return INSTANCE;
    }

    public static void setGlobalCallback(GlobalCallback callback) {
        globalCallback = callback;
    }

    public static void registerCheckUrlIsAvailableListener(CheckUrlIsAvailableListener listener) {
        checkUrlIsAvailableListener = listener;
    }

    public static void setTidConvertSidCallback(TidConvertSidCallback callback) {
        tidConvertSidCallback = callback;
    }

    public synchronized void init(SapiConfiguration configuration) {
        this.configuration = configuration;
    }

    public synchronized SapiConfiguration getSapiConfiguration() {
        return configuration;
    }

    public SapiAccountService getAccountService() {
        return accountService;
    }

    public synchronized SapiAccount getSession() {
        return session;
    }

    public synchronized boolean isLogin() {
        return session != null;
    }

    public synchronized List<SapiAccount> getLoginAccounts() {
        return new ArrayList<>(loginAccounts);
    }

    /** Makes the account the session and keeps it among the login accounts. */
    public void validate(SapiAccount account) {
        synchronized (this) {
            session = account;
            if (!loginAccounts.contains(account)) {
                loginAccounts.add(account);
            }
        }
        globalCallback.onLoginStatusChange();
    }

    public synchronized void removeLoginAccount(SapiAccount account) {
        loginAccounts.remove(account);
    }

    /** Ends the session; the global callback hears of it with the account that was signed in. */
    public void logout() {
        SapiAccount account;
        synchronized (this) {
            account = session;
            session = null;
        }
        globalCallback.onLogoutSuccess(account);
    }

    public void getOneKeyLoginIsAvailable(OneKeyLoginCallback callback) {
        callback.unAvailable(SapiResult.unreachable(new OneKeyLoginResult()));
    }

    /** Share models come from other apps' sign-ins on the device; there are none here. */
    public void getShareModels(long timeoutMillis, ShareModelCallback callback) {
        callback.onReceiveShareModels(new ArrayList<>());
    }
}
