/*
 * Stand-in for the sign-in (passport) SDK, which no registry serves: the stokens asked for,
 * by product line (tpl).
 */
package com.baidu.sapi2.result;

import java.util.HashMap;
import java.util.Map;

public class GetTplStokenResult extends SapiResult {
    public Map<String, String> tplStokenMap = new HashMap<>();
}
