/*
 * Wraps Android's Base64 encoder so that every caller gets unwrapped text, in either the standard
 * or the URL-safe alphabet.
 */
package app.common.codec;

import android.util.Base64;

/**
 * The app's Base64 text encoding, on one line.
 */
public final class ByteEncoder {
    private ByteEncoder() {
    }

    /** urlSafe picks the URL- and file-safe alphabet ('-' and '_' for '+' and '/'). */
    public static String encode(byte[] data, boolean urlSafe) {
        // The flags are OR-ed together. With urlSafe false only NO_WRAP applies, so the output
        // uses '+' and '/' and keeps its '=' padding.
        return Base64.encodeToString(data, Base64.NO_WRAP | (urlSafe ? Base64.URL_SAFE : 0));
    }
}
