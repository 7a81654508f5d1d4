/*
 * Stand-in for the sign-in (passport) SDK, which no registry serves: what a flow is asked
 * with (WebLoginDTO).
 */
package com.baidu.sapi2.dto;

import java.util.LinkedHashMap;

public class WebLoginDTO {
    public String loginType;
    public String preSetUname;
    public String encryptedId;
    public LinkedHashMap<String, String> agreement;
    public int openExitAnimId;
    public int closeEnterAnimId;
}
