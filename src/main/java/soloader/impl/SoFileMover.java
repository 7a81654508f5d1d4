/*
 * Pulls one named library out of a downloaded zip into a temporary .tmp file in the target
 * directory. Archives that fail the path traversal check are refused before any entry is read. The
 * caller checks the result's MD5 and renames it into place.
 */
package soloader.impl;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import kotlin.io.ByteStreamsKt;
import kotlin.io.ConstantsKt;
import zip.ZipPathTraversalChecker;

/**
 * 从下载的压缩包中解出SO文件。
 */
class SoFileMover {

    /**
     * 把压缩包中名为libFileName的文件解压到destDir下的临时文件，由安装时校验后改名。
     *
     * @return 解压出的文件；压缩包不安全、不含该文件或者读写出错时返回{@code null}
     */
    static File extract(File zip, File destDir, String libFileName) {

        // The whole archive is vetted first, so a refused archive yields null without writing
        // anything.
        if (!new ZipPathTraversalChecker(zip).isZipSafe()) {
            if (DebugConfig.debug) {
                Log.e("SoLoader", "压缩包路径不安全：" + zip);
            }
            return null;
        }

        // A .tmp suffix keeps unverified bytes off the installed name, e.g. libfoo.so is written
        // as libfoo.so.tmp.
        File out = new File(destDir, libFileName + ".tmp");
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Entries match on their last path component only, so dir/x/libfoo.so matches
                // libfoo.so; the first match wins and later duplicates are never read.
                if (entry.isDirectory() || !new File(entry.getName()).getName().equals(libFileName)) {
                    continue;
                }
                try (InputStream in = zipFile.getInputStream(entry);
                     OutputStream os = new FileOutputStream(out)) {
                    ByteStreamsKt.copyTo(in, os, ConstantsKt.DEFAULT_BUFFER_SIZE);
                }
                return out;
            }
        } catch (IOException e) {
            if (DebugConfig.debug) {
                e.printStackTrace();
            }
            // Removes a partly written file after a read or write failure; when no entry matches,
            // nothing was created and null is returned below.
            out.delete();
        }
        return null;
    }
}
