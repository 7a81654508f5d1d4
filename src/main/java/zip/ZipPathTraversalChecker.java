/*
 * Reads every entry name of a zip archive and reports whether any could resolve outside an
 * extraction directory. isZipSafe yields false as soon as a name is absolute, drive-qualified or
 * has a ".." segment, and also for an empty path or any read error.
 */
package zip;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipPathTraversalChecker {
    private String filePath;

    public ZipPathTraversalChecker(File zipFile) {
        this.filePath = zipFile.getAbsolutePath();
    }

    /**
     * @return true if no entry of the archive is absolute or contains a ".." path segment, false otherwise or on error
     */
    public boolean isZipSafe() {
        return hasNoPathTraversal();
    }

    /**
     * Only a completed scan returns the flag; an exception or empty path falls through to false.
     * Both streams are closed in finally after the result is set.
     */
    private boolean hasNoPathTraversal() {
        boolean safe = true;
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            FileInputStream fis = null;
            ZipInputStream zis = null;
            try {
                fis = new FileInputStream(file);
                zis = new ZipInputStream(new BufferedInputStream(fis));
                ZipEntry entry = null;
                while ((entry = zis.getNextEntry()) != null) {
                    if (!isEntryNameWithinArchive(entry.getName())) {
                        safe = false;
                        break;
                    }
                }
                return safe;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (zis != null) {
                        zis.close();
                    }
                    if (fis != null) {
                        fis.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    private static boolean isEntryNameWithinArchive(String name) {
        if (name == null) {
            return false;
        }
        // Backslashes become slashes so Windows-style names like "..\x" or "\x" hit the same
        // checks.
        String normalized = name.replace('\\', '/');
        if (normalized.startsWith("/")) {
            return false;
        }
        // Rejects drive-qualified names such as "C:x".
        if (normalized.length() > 1 && normalized.charAt(1) == ':' && Character.isLetter(normalized.charAt(0))) {
            return false;
        }
        // Only whole segments are compared: "a/../b" is rejected, while "a..b" or "..x" pass.
        for (String segment : normalized.split("/")) {
            if ("..".equals(segment)) {
                return false;
            }
        }
        return true;
    }
}
