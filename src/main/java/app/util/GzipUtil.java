package app.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * In-memory gzip compression.
 */
public class GzipUtil {


    /**
     * @param data the bytes that need to be compressed
     * @return compressed bytes, null if gzip operation fail.
     */
    public static byte[] gzipCompress(byte[] data) {
        GZIPOutputStream gzip = null;
        ByteArrayOutputStream out = null;
        byte[] returnBytes = null;  //initialize compressed result to null, in case gzip fails in the following actions.
        try {
            out = new ByteArrayOutputStream();
            gzip = new GZIPOutputStream(out);
            gzip.write(data);
            // finish writes the gzip trailer before the bytes are taken. Any failure, including a
            // null input, returns null.
            gzip.finish();
            gzip.close();
            returnBytes = out.toByteArray();
            out.close();
        } catch (Exception e) {
            Logger.error("GzipUtil", " gzip exception ", e);
        } finally {
            if (gzip != null) {
                try {
                    gzip.close();
                } catch (IOException e) {
                }
            }
        }

        return returnBytes;
    }
}
