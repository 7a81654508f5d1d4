/*
 * Asks the user for runtime permissions from any Context and hands the answer to a callback.
 * requestPermissions records a pending request under its request code and starts
 * RequestPermissionActivity. That activity passes the system's result to dispatchResult, which
 * finds the request by code and maps each answer onto the requested permission names. The shared
 * map holds its requests only weakly.
 */
package com.baidu.flutterbmrpplugin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class PermissionResultDispatcher {

    /**
     * The values are weak references, so a request that nothing else holds can be collected; its
     * result is then dropped without any callback.
     */
    private static final Map<Integer, WeakReference<PendingRequest>> pendingRequests =
            new HashMap<>();

    private static class PendingRequest {
        public String[] permissions;
        public boolean[] grants;
        public PermissionCallback callback;

        /**
         * Answers are matched by name, not by position, so a partial or reordered result still
         * lands right. For example, requesting [A, B] and getting back only B granted gives grants
         * [false, true]. Returned names that were not requested are skipped.
         */
        public void onPermissionsResult(String[] permissions, int[] grantResults) {
            for (int i = 0; i < permissions.length; i++) {
                boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                int index = indexOfPermission(permissions[i]);
                if (index != -1) {
                    grants[index] = granted;
                }
            }
            if (callback != null) {
                callback.onResult(this.permissions, grants);
            }
        }

        private int indexOfPermission(String permission) {
            for (int i = 0; i < permissions.length; i++) {
                if (TextUtils.equals(permissions[i], permission)) {
                    return i;
                }
            }

            return -1;
        }
    }

    /**
     * Registers a request under requestCode and starts RequestPermissionActivity to ask for the
     * permissions. The caller keeps the returned request until its callback has run.
     */
    public static Object requestPermissions(Context context, int requestCode, String[] permissions,
                                            PermissionCallback callback) {
        PendingRequest request = new PendingRequest();
        request.permissions = permissions;
        request.grants = new boolean[permissions.length];
        request.callback = callback;
        // Reusing a request code replaces the earlier pending request, which then never gets its
        // result.
        pendingRequests.put(requestCode, new WeakReference<>(request));
        context.startActivity(new Intent(context, RequestPermissionActivity.class)
                .putExtra("permsToRequest", permissions)
                .putExtra("requestCode", requestCode)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return request;
    }

    static void dispatchResult(int requestCode,
                               String[] permissions,
                               int[] grantResults) {
        // Removing the entry means each code is dispatched at most once; a later result with the
        // same code finds nothing.
        WeakReference<PendingRequest> ref = pendingRequests.remove(requestCode);
        if (ref != null) {
            PendingRequest request = ref.get();
            if (request != null) {
                request.onPermissionsResult(permissions, grantResults);
            }
        }
    }


    public interface PermissionCallback {

        void onResult(String[] permissions, boolean[] grants);
    }
}
