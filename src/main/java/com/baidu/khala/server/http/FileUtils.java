/*
 * serveFile registers each file with ApkPathResolver and starts one ApkFileServer on first use,
 * keeping it in a static field.
 */
package com.baidu.khala.server.http;

import android.util.Log;

import com.baidu.khala.download.ApkFileServer;
import com.baidu.khala.download.ApkPathResolver;

import java.io.File;
import java.io.IOException;

/**
 * Serves files over HTTP on port 7877, the address InstallUtils opens in the browser.
 */
public final class FileUtils {
    private static final int PORT = 7877;
    private static ApkFileServer server;

    private FileUtils() {
    }

    /** Makes the file available as http://127.0.0.1:7877/name, starting the server once. */
    public static synchronized void serveFile(File file) {
        // Registered before the server check, so every file becomes servable even when the server
        // is already running.
        ApkPathResolver.register(file);
        if (server != null) {
            return;
        }
        ApkFileServer fileServer = new ApkFileServer(PORT);
        try {
            fileServer.start();
            // Stored only after start succeeds. If start throws, server stays null and the next
            // call tries again.
            server = fileServer;
        } catch (IOException e) {
            Log.e("FileUtils", "file server not started", e);
        }
    }
}
