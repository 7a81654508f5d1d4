/*
 * Hosts the system permission prompt: it reads the permission names and request code from its
 * intent, asks for them, and forwards the answer to PermissionResultDispatcher before closing.
 */
package com.baidu.flutterbmrpplugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

public class RequestPermissionActivity extends Activity {

    private void requestPermissionsFromIntent(Intent intent) {
        ActivityCompat.requestPermissions(this, intent.getStringArrayExtra("permsToRequest"),
                intent.getIntExtra("requestCode", -1));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity has saved state, so it does not ask a second time.
        if (savedInstanceState == null) {
            requestPermissionsFromIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // An intent delivered to a running instance starts another request under that intent's
        // code.
        requestPermissionsFromIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        PermissionResultDispatcher.dispatchResult(requestCode, permissions, grantResults);
        finish();
    }
}
