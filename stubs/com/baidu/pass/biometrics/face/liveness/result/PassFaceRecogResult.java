/*
 * Stand-in for the face-recognition (pass biometrics) SDK, which no registry serves:
 * the result of a face check.
 */
package com.baidu.pass.biometrics.face.liveness.result;

public class PassFaceRecogResult {
    public String callbackkey;
    private int resultCode;
    private String resultMsg;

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
