/*
 * Builds a WebLoginDTO from the Flutter call arguments (loginType and an agreement map) and hands
 * it to the SDK login page. The flow then waits for the page to report back. If the SDK has no
 * SapiConfiguration, the call ends at once without opening any page.
 */
package app.account;

import android.app.Activity;

import com.baidu.sapi2.PassportSDK;
import com.baidu.sapi2.SapiAccount;
import com.baidu.sapi2.SapiAccountManager;
import com.baidu.sapi2.dto.WebLoginDTO;
import com.baidu.sapi2.shell.listener.WebAuthListener;
import com.baidu.sapi2.shell.result.WebAuthResult;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Starts the SDK's web login page and reports its outcome to Flutter through SapiBridge.toResultMap.
 */
public class WebLoginHandler {

    public static void startWebLogin(Activity activity, MethodChannel.Result flutterResult, Map<String, Object> call) {
        // The no-configuration reply uses code 100 and loginType unKnow, keeping the isSuccess,
        // resultCode and resultMsg keys used by the other account replies.
        if (SapiAccountManager.getInstance().getSapiConfiguration() == null) {
            HashMap map = new HashMap();
            map.put("isSuccess", false);
            map.put("resultCode", 100);
            map.put("resultMsg", "没有初始化");
            map.put("loginType", "unKnow");
            flutterResult.success(map);
            return;
        }
        PassportSDK instance = PassportSDK.getInstance();

        WebLoginDTO loginDTO = new WebLoginDTO();
        loginDTO.loginType = (String) call.get("loginType");

        // The agreement arrives as a map decoded by Flutter's channel codec. It is copied entry by
        // entry into a LinkedHashMap, which keeps the order in which the incoming map iterates.
        HashMap<String, String> inputAgreement = (HashMap<String, String>) call.get("agreement");

        LinkedHashMap<String, String> agreement = new LinkedHashMap<>();
        Set<Map.Entry<String, String>> set = inputAgreement.entrySet();
        for (Map.Entry<String, String> entry : set) {
            agreement.put(entry.getKey(), entry.getValue());
        }

        loginDTO.agreement = agreement;

        instance.startLogin(activity, new WebAuthListener() {

            @Override
            public void beforeSuccess(SapiAccount sapiAccount) {
            }

            @Override
            public void onFailure(WebAuthResult webAuthResult) {
                // toResultMap receives the outcome as its boolean flag, so success and failure
                // replies are built by the same code.
                HashMap map = SapiBridge.toResultMap(webAuthResult, false);
                flutterResult.success(map);

            }

            @Override
            public void onSuccess(WebAuthResult webAuthResult) {
                HashMap map = SapiBridge.toResultMap(webAuthResult, true);
                flutterResult.success(map);
            }

        }, loginDTO);


    }


}
