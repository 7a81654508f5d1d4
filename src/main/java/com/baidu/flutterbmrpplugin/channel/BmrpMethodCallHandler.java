/*
 * A switch on the method name picks the UpdateManager call. The four check and download calls pass
 * the call's arguments as a map, the pause, resume, cancel and auto-check calls take none, and
 * setSysoLog reads one flag. Every known method is answered with success after its call returns,
 * and an unknown name with notImplemented.
 */
package com.baidu.flutterbmrpplugin.channel;

import com.baidu.flutterbmrpplugin.UpdateManager;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

/**
 * Hands each call from Flutter to the UpdateManager method of the same name, with the call's map
 * as its argument, and replies once.
 */
public class BmrpMethodCallHandler implements MethodChannel.MethodCallHandler {

    private final UpdateManager updateManager;

    public BmrpMethodCallHandler(UpdateManager updateManager) {
        this.updateManager = updateManager;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "checkUpdateWithParams":
                // Only the HashMap type is checked at run time; the key and value types are not
                // checked, because generics are erased.
                updateManager.checkUpdateWithParams((HashMap<String, String>) call.arguments);
                break;
            case "checkUpdateWithSettings":
                updateManager.checkUpdateWithSettings((HashMap<String, String>) call.arguments);
                break;
            case "startDownload":
                updateManager.startDownload((HashMap<String, Object>) call.arguments);
                break;
            case "startPatchDownload":
                updateManager.startPatchDownload((HashMap<String, Object>) call.arguments);
                break;
            case "pauseDownload":
                // Calls without parameters ignore any arguments Flutter sends.
                updateManager.pauseDownload();
                break;
            case "resumeDownload":
                updateManager.resumeDownload();
                break;
            case "cancelDownload":
                updateManager.cancelDownload();
                break;
            case "cancelAutoCheck":
                updateManager.cancelAutoCheck();
                break;
            case "setSysoLog":
                // A missing or non-Boolean isSysoLog gives false.
                updateManager.setSysoLog(Boolean.TRUE.equals(call.argument("isSysoLog")));
                break;
            default:
                // Returns here so the call is not also answered with success, since each call gets
                // exactly one reply.
                result.notImplemented();
                return;
        }
        // Reached only when the UpdateManager call returns normally.
        result.success(null);
    }
}
