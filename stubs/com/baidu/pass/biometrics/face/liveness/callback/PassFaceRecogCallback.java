/*
 * Stand-in for the face-recognition (pass biometrics) SDK, which no registry serves:
 * the callback of a face check.
 */
package com.baidu.pass.biometrics.face.liveness.callback;

import com.baidu.pass.biometrics.face.liveness.result.PassFaceRecogResult;

public interface PassFaceRecogCallback {
    void onSuccess(PassFaceRecogResult result);

    void onFailure(PassFaceRecogResult result);
}
