/*
 * Stand-in for the sign-in (passport) SDK, which no registry serves: what a flow is asked
 * with (WebSocialLoginDTO).
 */
package com.baidu.sapi2.dto;

import com.baidu.sapi2.utils.enums.SocialType;

public class WebSocialLoginDTO {
    public SocialType socialType;
    public int openExitAnimId;
    public int closeEnterAnimId;
}
