/*
 * Stand-in for the SDK utility Base64Encoder, which no registry serves: hands on to Android's
 * Base64 (no line breaks).
 */
package com.baidu.util;

import android.util.Base64;

public class Base64Encoder {
    public static byte[] B64Encode(byte[] data) {
        return Base64.encode(data, Base64.NO_WRAP);
    }
}
