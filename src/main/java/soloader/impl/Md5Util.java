/*
 * Computes an MD5 digest of a file or readable channel and returns it as a hex string. md5OfFile
 * wraps the file in a channel and md5OfChannel streams it through the digest in 8 KB chunks. toHex
 * then formats the 16 digest bytes. Failures come back as null rather than as exceptions.
 */
package soloader.impl;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 用来计算MD5的工具类。
 */
class Md5Util {

    /**
     * Being static final, it copies DebugConfig.debug once when this class initializes, so later
     * setDebug calls do not change it.
     */
    private final static boolean debug = DebugConfig.debug;

    /**
     * Each byte is masked to 0..255 and padded to two digits, and the separator follows every byte
     * including the last: {0x0A, -1} with ":" gives "0a:ff:".
     */
    public static String toHex(byte[] bytes, String separator, boolean upper) {

        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            String hex = Integer.toHexString(0xFF & b);
            if (upper) {
                hex = hex.toUpperCase();
            }
            if (hex.length() == 1) {
                builder.append("0");
            }
            builder.append(hex).append(separator);
        }
        return builder.toString();
    }

    public static String md5OfFile(File file, boolean upper) {

        ReadableByteChannel fileChannel = null;

        try {
            fileChannel = Channels.newChannel(new FileInputStream(file));
            return md5OfChannel(upper, fileChannel);

        } catch (IOException e) {
            if (debug) {
                e.printStackTrace();
                Log.i("SoMd5Util", e.toString());
            }

        } finally {

            // Closing a channel made by Channels.newChannel also closes the wrapped
            // FileInputStream.
            if (fileChannel != null && fileChannel.isOpen()) {
                try {
                    fileChannel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached when opening or reading fails; a null from md5OfChannel for a missing algorithm
        // is returned directly above.
        return null;
    }

    /**
     * Reads until end of stream but leaves the channel open, because the caller owns closing it.
     */
    public static String md5OfChannel(boolean upper, ReadableByteChannel fileChannel) throws IOException {

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");

            digest.reset();
            ByteBuffer buffer = ByteBuffer.allocate(8 * 1024);
            int count = 0;
            while (fileChannel.read(buffer) != -1) {
                ++count;
                ((Buffer) buffer).flip();
                digest.update(buffer);
                ((Buffer) buffer).clear();
            }

            if (debug) {
                Log.i("SoMd5Util", "read end: " + count);
            }

            byte[] bytes = digest.digest();
            return toHex(bytes, "", upper);

        } catch (NoSuchAlgorithmException e) {
            if (debug) {
                e.printStackTrace();
                Log.i("SoMd5Util", e.toString());
            }
        }

        return null;
    }
}
