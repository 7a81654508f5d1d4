package com.baidu.khala;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.baidu.mobstat.StatService;

import g.h.b.d_2;

public final class KhalaInvokerActivity extends SplashActivity {
    @Override
    public Intent createMainIntent() {
        Intent intent = super.createMainIntent();
        Intent sourceIntent = getIntent();
        d_2.b(sourceIntent, "intent");
        Uri data = sourceIntent.getData();
        // Forwards the launching URI as the "schema" extra. A launch without data adds no extra.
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
