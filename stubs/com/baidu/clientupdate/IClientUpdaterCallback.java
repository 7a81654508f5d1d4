/*
 * Stand-in for the client-update SDK's check callback (no registry serves the SDK).
 */
package com.baidu.clientupdate;

import com.baidu.clientupdate.appinfo.ClientUpdateInfo;
import com.baidu.clientupdate.appinfo.RuleInfo;

import org.json.JSONObject;

public interface IClientUpdaterCallback {
    void onCompleted(ClientUpdateInfo clientInfo, RuleInfo rule);

    void onError(JSONObject result);

    void onException(JSONObject result);

    void onFetched(JSONObject result);
}
