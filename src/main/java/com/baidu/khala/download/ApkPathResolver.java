/*
 * A static, thread-shared table from a file's URI-encoded name to its absolute path. ApkFileServer
 * uses it to serve only the files that were registered.
 */
package com.baidu.khala.download;

import android.net.Uri;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The files ApkFileServer may serve, by their URI-encoded file name.
 */
public final class ApkPathResolver {
    /**
     * ConcurrentHashMap lets register and resolve run on different threads without a lock.
     */
    private static final Map<String, String> paths = new ConcurrentHashMap<>();

    private ApkPathResolver() {
    }

    public static void register(File file) {
        // For example, "my app.apk" is stored under "my%20app.apk". A later file with the same
        // name replaces the earlier path.
        paths.put(Uri.encode(file.getName()), file.getAbsolutePath());
    }

    /** The path of the registered file with this encoded name, or null. */
    public static String resolve(String encodedName) {
        return paths.get(encodedName);
    }
}
