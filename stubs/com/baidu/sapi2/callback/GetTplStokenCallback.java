/*
 * Stand-in for the sign-in (passport) SDK, which no registry serves: a callback (GetTplStokenCallback).
 */
package com.baidu.sapi2.callback;

import com.baidu.sapi2.result.GetTplStokenResult;

public interface GetTplStokenCallback extends SapiCallback<GetTplStokenResult> {
}
