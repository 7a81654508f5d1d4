/*
 * Serves downloaded APK files over HTTP using NanoHTTPD. The request path, with its leading slash
 * removed and URI-encoded, is passed to ApkPathResolver, and the resolved file is streamed with
 * the APK MIME type and its exact length. A missing session, a bare root path, an unresolved name,
 * or a file that is missing or empty all get a plain-text 404.
 */
package com.baidu.khala.download

import android.net.Uri
import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.io.FileInputStream

class ApkFileServer(
    port: Int
): NanoHTTPD(port) {
    override fun serve(session: IHTTPSession?): Response {
        if (session != null) {
            val url = session.uri
            url?.let {
                // A path of just / has length 1, so it skips straight to the 404.
                if (url.length > 1) {
                    val path = ApkPathResolver.resolve(Uri.encode(it.substring(1, it.length)))
                    if (path != null) {
                        val file = File(path)
                        if (file.exists() && file.length() > 0) {
                            return newFixedLengthResponse(
                                Response.Status.OK,
                                "application/vnd.android.package-archive",
                                FileInputStream(file),
                                file.length()
                            )
                        }
                    }
                }
            }
        }

        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "File not found")
    }
}
