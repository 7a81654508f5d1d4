package com.baidu.khala.privacy;

import android.text.TextUtils;
import android.util.Base64;

import common.base.platform.app.context.AppContextHolder;
import common.base.util.ConfigStringReader;

import g.h.a.b;
import g.k.c_2;

/**
 * Reads the config string, strips '"' and '#', Base64-decodes it and hands the text to the
 * callback.
 */
final class FetchConfigTask implements Runnable {
    final b callback;

    FetchConfigTask(b callback2) {
        this.callback = callback2;
    }

    @Override
    public final void run() {
        try {
            String raw = ConfigStringReader.read(AppContextHolder.getContext());
            // A null or empty string skips decoding and yields "".
            if (!TextUtils.isEmpty(raw)) {
                // strip quotes and '#' before Base64-decoding
                String str = "\"";
                String withoutQuotes = new g.k.d_2(str).a(raw, "");
                String str2 = "#";
                String withoutHashes = new g.k.d_2(str2).a(withoutQuotes, "");
                b consumer = this.callback;
                // Flag 0 is Base64.DEFAULT.
                byte[] decode = Base64.decode(withoutHashes, 0);
                consumer.b(new String(decode, c_2.a));
                return;
            }
            this.callback.b("");
        } catch (Throwable unused) {
            this.callback.b("");
        }
    }
}
