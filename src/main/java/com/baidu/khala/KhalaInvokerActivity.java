/*
 * Launch activity that forwards the URI it was opened with to the main screen's intent as a
 * "schema" extra, and starts statistics for itself.
 */
package com.baidu.khala;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.baidu.mobstat.StatService;

import kotlin.jvm.internal.Intrinsics;

public final class KhalaInvokerActivity extends SplashActivity {
    @Override
    public Intent createMainIntent() {
        Intent intent = super.createMainIntent();
        Intent sourceIntent = getIntent();
        Intrinsics.checkExpressionValueIsNotNull(sourceIntent, "intent");
        Uri data = sourceIntent.getData();
        // Without a data URI, the base intent is returned unchanged.
        if (data != null) {
            intent.putExtra("schema", data.toString());
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatService.start(this);
    }
}
