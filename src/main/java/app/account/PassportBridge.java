/*
 * Connects a Flutter MethodChannel to the account SDK reached through SapiAccountManager and
 * PassportSDK, so the Flutter side can read user info, log in with a shared account, open the
 * account center and binding pages, change the portrait, and remove, validate or log out accounts.
 * Most entry points first read the current session from SapiAccountManager and need its bduss
 * token. Without a session they reply at once with a failure map or show a toast. Otherwise they
 * start an asynchronous SDK call whose callback turns the SDK result into a HashMap and returns it
 * through MethodChannel.Result. The account center reports token changes back over the
 * MethodChannel itself, not through a Result.
 */
package app.account;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.baidu.sapi2.PassportSDK;
import com.baidu.sapi2.PassportViewManager;
import com.baidu.sapi2.SapiAccount;
import com.baidu.sapi2.SapiAccountManager;
import com.baidu.sapi2.SapiContext;
import com.baidu.sapi2.callback.AccountCenterCallback;
import com.baidu.sapi2.callback.GetUserInfoCallback;
import com.baidu.sapi2.callback.SetPortraitCallback;
import com.baidu.sapi2.callback.ShareModelCallback;
import com.baidu.sapi2.callback.TitleBtnCallback;
import com.baidu.sapi2.callback.WebBindWidgetCallback;
import com.baidu.sapi2.dto.AccountCenterDTO;
import com.baidu.sapi2.dto.PassNameValuePair;
import com.baidu.sapi2.dto.SetPortraitDTO;
import com.baidu.sapi2.dto.WebBindWidgetDTO;
import com.baidu.sapi2.dto.WebLoginDTO;
import com.baidu.sapi2.result.AccountCenterResult;
import com.baidu.sapi2.result.GetUserInfoResult;
import com.baidu.sapi2.result.SetPortraitResult;
import com.baidu.sapi2.result.WebBindWidgetResult;
import com.baidu.sapi2.share.ShareStorage;
import com.baidu.sapi2.shell.listener.WebAuthListener;
import com.baidu.sapi2.shell.result.WebAuthResult;
import com.baidu.sapi2.utils.enums.BindWidgetAction;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.List;

public class PassportBridge {
	/**
	 * Integer codes the Flutter caller sends as "bindType". toBindWidgetAction maps each one to a
	 * BindWidgetAction.
	 */
	public static int BIND_EMAIL_TYPE = 2;
	public static int REBIND_MOBILE_TYPE = 3;
	public static int REBIND_EMAIL_TYPE = 4;
	public static int UNBIND_EMAIL_TYPE = 5;

	/**
	 * Any code not listed here falls through to BIND_MOBILE. For example, 3 gives REBIND_MOBILE,
	 * while 0, 1 or 9 give BIND_MOBILE.
	 */
	private static BindWidgetAction toBindWidgetAction(int bindType) {
		BindWidgetAction bindWidgetAction = BindWidgetAction.BIND_MOBILE;
		if (bindType == BIND_EMAIL_TYPE) {
			bindWidgetAction = BindWidgetAction.BIND_EMAIL;
		} else if (bindType == REBIND_MOBILE_TYPE) {
			bindWidgetAction = BindWidgetAction.REBIND_MOBILE;
		} else if (bindType == REBIND_EMAIL_TYPE) {
			bindWidgetAction = BindWidgetAction.REBIND_EMAIL;
		} else if (bindType == UNBIND_EMAIL_TYPE) {
			bindWidgetAction = BindWidgetAction.UNBIND_EMAIL;
		}
		return bindWidgetAction;
	}

	/**
	 * Writes the title text, colours and left-button visibility onto the PassportViewManager
	 * singleton, so this state is shared by everything that uses that manager.
	 */
	private static void setupTitleBar() {
		// 设置标题栏
		final PassportViewManager passportViewManager = PassportViewManager.getInstance();
		PassportViewManager.TitleViewModule module = new PassportViewManager.TitleViewModule();
		module.titleText = "帐号管理";
		module.bgColor = Color.WHITE;
		module.titleTextColor = Color.BLACK;
		module.leftBtnImgVisible = View.VISIBLE;
		passportViewManager.configTitle(module);
		passportViewManager.setTitleBtnCallback(new TitleBtnCallback() {

			@Override
			public boolean onLeftBtnClick() {
				return false;
			}

			@Override
			public boolean onRightClick() {
				return false;
			}
		});
	}

	/**
	 * Copies each field of the result into the map as it is, so a field the SDK left null becomes
	 * a null value under its key. isSuccess is passed in separately because the caller knows which
	 * callback produced the result.
	 */
	public static HashMap userInfoToMap(GetUserInfoResult result, boolean isSuccess) {
		HashMap map = new HashMap();
		map.put("isSuccess", isSuccess);
		map.put("resultCode", result.getResultCode());
		map.put("resultMsg", result.getResultMsg());
		map.put("username", result.username);
		map.put("displayname", result.displayname);
		map.put("uid", result.uid);
		map.put("secureMobile", result.secureMobile);
		map.put("secureEmail", result.secureEmail);
		map.put("portrait", result.portrait);
		map.put("portraitHttps", result.portraitHttps);
		map.put("portraitSign", result.portraitSign);
		return map;
	}

	public static HashMap portraitResultToMap(SetPortraitResult result, boolean isSuccess) {
		HashMap map = new HashMap();
		map.put("isSuccess", isSuccess);
		map.put("resultCode", result.getResultCode());
		map.put("resultMsg", result.getResultMsg());
		map.put("portraitHttps", result.portraitHttps);
		map.put("portraitSign", result.portraitSign);
		return map;
	}

	/**
	 * Always replies exactly once. With no session it builds a local GetUserInfoResult with code
	 * -1 and replies without calling the SDK.
	 */
	public static void getUserInfo(Activity activity, final MethodChannel.Result result) {
		SapiAccount session = SapiAccountManager.getInstance().getSession();
		if (session == null) {
			GetUserInfoResult result1 = new GetUserInfoResult();
			result1.setResultMsg("请先登录");
			result1.setResultCode(-1);
			result.success(userInfoToMap(result1, false));
			return;
		}
		SapiAccountManager.getInstance().getAccountService().getUserInfo(new GetUserInfoCallback() {
			// Guards the Result so it gets at most one reply, since each of the three terminal
			// callbacks below would otherwise reply on its own.
			private boolean done = false;

			@Override
			public void onSuccess(GetUserInfoResult result1) {
				if (!done) {
					done = true;
					HashMap map = userInfoToMap(result1, true);
					result.success(map);
				}
			}

			@Override
			public void onBdussExpired(GetUserInfoResult result1) {
				if (!done) {
					done = true;
					HashMap map = userInfoToMap(result1, false);
					result.success(map);
				}
			}

			@Override
			public void onFailure(GetUserInfoResult result1) {
				if (!done) {
					done = true;
					HashMap map = userInfoToMap(result1, false);
					result.success(map);
				}
			}

			@Override
			public void onStart() {

			}

			@Override
			public void onFinish() {

			}
		}, session.bduss);
	}

	/**
	 * Asks the SDK for shareable accounts, passing 2000L as its time argument, then logs in with
	 * the first one.
	 */
	public static void getShareModels(final Activity activity, final MethodChannel.Result result) {
		SapiAccountManager.getInstance().getShareModels(2000L, new ShareModelCallback() {
			@Override
			public void onReceiveShareModels(List<ShareStorage.StorageModel> shareModels) {
				// With no shareable account it replies with a failure map of code -1 and an empty
				// loginType, and does not start any login.
				if (shareModels.size() == 0) {
					HashMap map = new HashMap();
					map.put("isSuccess", false);
					map.put("resultCode", -1);
					map.put("resultMsg", "没有可互通帐号");
					map.put("loginType", "");
					result.success(map);
					return;
				}
				// Only the first model in the list is used. Both outcomes are converted by
				// SapiBridge.toResultMap, differing only in the success flag.
				PassportSDK.getInstance().invokeV2ShareLogin(activity, new WebAuthListener() {
					@Override
					public void onSuccess(WebAuthResult webAuthResult) {
						HashMap map = SapiBridge.toResultMap(webAuthResult, true);
						result.success(map);
					}

					@Override
					public void onFailure(WebAuthResult webAuthResult) {
						HashMap map = SapiBridge.toResultMap(webAuthResult, false);
						result.success(map);
					}
				}, shareModels.get(0));
			}
		});
	}

	/**
	 * The DTO is built from the Flutter options first, and the session's bduss is then set on it.
	 * No Result is replied here; outcomes reach Flutter only through channel.invokeMethod.
	 */
	private static void loadAccountCenter(final Activity activity, final MethodChannel channel, HashMap<String, Object> options, SapiAccount session) {
		final AccountCenterDTO dto = buildAccountCenterDto(options);
		dto.bduss = session.bduss;
		PassportSDK.getInstance().loadAccountCenter(new AccountCenterCallback() {
			@Override
			public void onFinish(final AccountCenterResult result) {
				// When handleLogin was requested and the page reports code -10001, a username
				// login is started with the preset name and encrypted id from the result. Only a
				// successful login is passed back to the page through loginSuc().
				if (dto.handleLogin && result.getResultCode() == -10001) { // client login
					startLogin(activity, result.preSetUserName, result.encryptedId, new WebAuthListener() {
						@Override
						public void beforeSuccess(SapiAccount sapiAccount) {

						}

						@Override
						public void onFailure(WebAuthResult webAuthResult) {

						}

						@Override
						public void onSuccess(WebAuthResult webAuthResult) {
							result.loginSuc();
						}
					});
				}
				// A destroyed account takes precedence over a frozen one in the toast, so at most
				// one message is shown.
				String msg = "";
				if (result.isAccountDestory) {
					msg = "帐号已注销";
				} else if (result.isAccountFreeze) {
					msg = "帐号已冻结";
				}

				if (!msg.isEmpty() ) {
					Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
				}

				if (result != null && result.isAccountDestory) {
					// The second argument tells the Flutter handler which path raised
					// "onBdussChange": a destroyed account here, or "loadAccountCenter" from the
					// token-change callback below.
					channel.invokeMethod("onBdussChange", "isAccountDestory");
				}
			}

			@Override
			public void onSocialBind(String s) {

			}

			@Override
			public void onBdussChange() {
				super.onBdussChange();
				channel.invokeMethod("onBdussChange", "loadAccountCenter");
			}
		}, dto);
		// The title bar is configured after the load call has been issued.
		setupTitleBar();
	}

	/**
	 * Has two guards, each ending in a toast without loading anything: the SDK configuration must
	 * exist, and the session must have a non-empty bduss.
	 */
	public static void openAccountCenter(final Activity activity, MethodChannel channel, HashMap<String, Object> options) {
		// 启动账号中心
		if (SapiAccountManager.getInstance().getSapiConfiguration() == null) {
			Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show();
			return;
		}
		SapiAccount session = SapiAccountManager.getInstance().getSession();
		if (session == null || TextUtils.isEmpty(session.bduss)) {
			Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show();
			return;
		}
		loadAccountCenter(activity, channel, options, session);
	}

	/**
	 * Replies once, right inside onFinish. Any login started there finishes later and is reported
	 * only by a toast.
	 */
	public static void loadBindWidget(final Activity activity, final MethodChannel.Result result, HashMap<String, Object> options) {
		SapiAccount account = SapiAccountManager.getInstance().getSession();
		if (account == null) {
			Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show();
			result.success(ResultMapper.toResultMap(false, -1, "请先登录"));
			return;
		}
		// options must hold "bindType" as an Integer. A missing value throws a
		// NullPointerException when it is unboxed.
		int type = (Integer)options.get("bindType");
		BindWidgetAction action = toBindWidgetAction(type);
		PassportSDK passportSDK = PassportSDK.getInstance();
		final WebBindWidgetDTO dto = new WebBindWidgetDTO();
		dto.bindWidgetAction = action;
		dto.bduss = SapiAccountManager.getInstance().getSession().bduss;
		passportSDK.loadBindWidget(new WebBindWidgetCallback() {
			@Override
			public void onFinish(final WebBindWidgetResult result1) {
				if (dto.handleLogin && result1.getResultCode() == -10001) {
					startLogin(activity, null, null, new WebAuthListener() {
						@Override
						public void beforeSuccess(SapiAccount sapiAccount) {

						}

						@Override
						public void onFailure(WebAuthResult webAuthResult) {
							Toast.makeText(activity, "绑定失败", Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onSuccess(WebAuthResult webAuthResult) {
							result1.loginSuc();
							Toast.makeText(activity, "绑定成功", Toast.LENGTH_SHORT).show();
						}
					});
				}
				// Sends true as the success flag together with the widget's own result code and
				// message, whatever that code is.
				result.success(ResultMapper.toResultMap(true, result1.getResultCode(), result1.getResultMsg()));
			}
		}, dto);
	}

	/**
	 * Any exception from the SDK logout is printed and swallowed, so callers such as removeAccount
	 * go on.
	 */
	public static void logout() {
		try {
			SapiAccountManager.getInstance().logout();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * preSetUname and encryptedId may be null. loadBindWidget passes null for both, and the
	 * account center passes the values from its result.
	 */
	private static void startLogin(final Activity activity, String preSetUname, String encryptedId, WebAuthListener listener) {
		PassportSDK passportSDK = PassportSDK.getInstance();
		WebLoginDTO dto = new WebLoginDTO();
		dto.loginType = "extra_login_with_username";
		dto.preSetUname = preSetUname;
		dto.encryptedId = encryptedId;
		passportSDK.startLogin(activity, listener, dto);
	}

	/**
	 * All five option keys must be present as Booleans, or unboxing throws a NullPointerException.
	 * refer defaults to the account-center value, and "check" switches it to the account-check
	 * value. Each hide flag and thirdParty add one entry to paramsList.
	 */
	private static AccountCenterDTO buildAccountCenterDto(HashMap<String, Object> options) {
		AccountCenterDTO dto = new AccountCenterDTO();
		boolean check = (Boolean)options.get("check");
		boolean handleLogin = (Boolean)options.get("handleLogin");
		boolean hidePersonData = (Boolean)options.get("hidePersonData");
		boolean hideRealName = (Boolean)options.get("hideRealName");
		boolean thirdParty = (Boolean)options.get("thirdParty");

		dto.handleLogin = handleLogin;
		dto.refer = AccountCenterDTO.REFER_ACCOUNT_CENTER;
		if (check) {
			dto.refer = AccountCenterDTO.REFER_ACCOUNT_CHECK;
		}
		if (hidePersonData) {
			dto.paramsList.add(AccountCenterDTO.HIDE_PERSONAL_DATA);
		}
		if (hideRealName) {
			dto.paramsList.add(AccountCenterDTO.HIDE_REAL_NAME);
		}
		if (thirdParty) {
			dto.paramsList.add(new PassNameValuePair("thirdparty", "0"));
		}
		return dto;
	}

	/**
	 * Logs out first when uid is the current account, then removes the first login account whose
	 * uid matches. It replies with an empty string either way.
	 */
	public static void removeAccount(final Activity activity, MethodChannel.Result result, String uid) {
		SapiAccount currentAccount = SapiContext.getInstance().getCurrentAccount();
		if (currentAccount != null && TextUtils.equals(uid, currentAccount.uid)) {
			logout();
		}
		List<SapiAccount> accounts = SapiAccountManager.getInstance().getLoginAccounts();
		if (accounts != null && accounts.size() > 0) {
			for (SapiAccount item: accounts) {
				// uid must be non-null once any login accounts exist, because equals is called on
				// it. The current-account check above uses the null-tolerant TextUtils.equals.
				if (uid.equals(item.uid)) {
					SapiAccountManager.getInstance().removeLoginAccount(item);
					break;
				}
			}
		}
		result.success("");
	}

	/**
	 * Follows the same pattern as getUserInfo: without a session it replies with code -1.
	 * Otherwise the raw image bytes and bduss go into a SetPortraitDTO, and the done flag allows a
	 * single reply.
	 */
	public static void setPortrait(Activity activity, final MethodChannel.Result result, final byte[] file) {
		SapiAccount session = SapiAccountManager.getInstance().getSession();
		if (session == null) {
			SetPortraitResult result1 = new SetPortraitResult();
			result1.setResultMsg("请先登录");
			result1.setResultCode(-1);
			result.success(portraitResultToMap(result1, false));
			return;
		}
		SetPortraitDTO dto = new SetPortraitDTO();
		dto.bduss = session.bduss;
		dto.file = file;
		dto.portraitType = 0;
		SapiAccountManager.getInstance().getAccountService().setPortrait(dto, new SetPortraitCallback() {

			private boolean done = false;

			@Override
			public void onSuccess(SetPortraitResult result1) {
				if (!done) {
					done = true;
					HashMap map = portraitResultToMap(result1, true);
					result.success(map);
				}
			}

			@Override
			public void onBdussExpired(SetPortraitResult result1) {
				if (!done) {
					done = true;
					HashMap map = portraitResultToMap(result1, false);
					result.success(map);
				}
			}

			@Override
			public void onFailure(SetPortraitResult result1) {
				if (!done) {
					done = true;
					HashMap map = portraitResultToMap(result1, false);
					result.success(map);
				}
			}

			@Override
			public void onStart() {

			}

			@Override
			public void onFinish() {

			}
		});
	}

	/**
	 * Validates the first login account whose uid matches. It replies with an empty string on
	 * every path, including an empty uid, no accounts or no match, so the caller cannot tell these
	 * cases apart.
	 */
	public static void validateAccount(Activity activity, MethodChannel.Result result, String uid) {
		List<SapiAccount> accounts = SapiAccountManager.getInstance().getLoginAccounts();
		if (TextUtils.isEmpty(uid) || accounts == null || accounts.size() <= 0) {
			result.success("");
			return;
		}
		for (SapiAccount item: accounts) {
			if (uid.equals(item.uid)) {
				SapiAccountManager.getInstance().validate(item);
				break;
			}
		}
		result.success("");
	}
}
