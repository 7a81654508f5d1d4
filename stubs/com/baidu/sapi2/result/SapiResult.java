/*
 * Stand-in for the sign-in (passport) SDK, which no registry serves: a result with code and
 * message. unreachable(result) gives the stand-in's one failure: the sign-in service cannot be
 * reached here.
 */
package com.baidu.sapi2.result;

public class SapiResult {
    public static final int ERROR_CODE_UNREACHABLE = -202;
    public static final String ERROR_MSG_UNREACHABLE = "The sign-in service cannot be reached here";

    private int resultCode;
    private String resultMsg;

    public static <T extends SapiResult> T unreachable(T result) {
        result.setResultCode(ERROR_CODE_UNREACHABLE);
        result.setResultMsg(ERROR_MSG_UNREACHABLE);
        return result;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }
}
