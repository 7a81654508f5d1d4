/*
 * Reads the raw config string on whichever thread runs it, removes the characters described below,
 * Base64-decodes the rest and passes the UTF-8 text to the callback.
 */
package com.baidu.khala.privacy;

import android.text.TextUtils;
import android.util.Base64;

import com.baidu.khala.device.DeviceUtils;

import kotlin.jvm.functions.Function1;
import kotlin.text.Charsets;
import kotlin.text.Regex;

final class FetchConfigTask implements Runnable {
    final Function1 callback;

    FetchConfigTask(Function1 callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            String raw = DeviceUtils.readTnConfig();
            if (!TextUtils.isEmpty(raw)) {
                // strip quotes and '#' before Base64-decoding
                String withoutQuotes = new Regex("\"").replace(raw, "");
                String withoutHashes = new Regex("#").replace(withoutQuotes, "");
                byte[] decoded = Base64.decode(withoutHashes, Base64.DEFAULT);
                this.callback.invoke(new String(decoded, Charsets.UTF_8));
                return;
            }
            // A null or empty raw value still invokes the callback, with an empty string.
            this.callback.invoke("");
        } catch (Throwable unused) {
            this.callback.invoke("");
        }
    }
}
