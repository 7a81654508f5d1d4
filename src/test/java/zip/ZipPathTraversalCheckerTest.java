/*
 * Checks ZipPathTraversalChecker.isZipSafe on archives built in a temporary folder. Ordinary names
 * pass, names that could leave the extraction folder fail, and a file that cannot be read as a zip
 * also fails.
 */
package zip;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ZipPathTraversalCheckerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes one byte per entry; only the entry names matter to the checker.
     */
    private File zip(String... names) throws IOException {
        File file = folder.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                out.write(1);
                out.closeEntry();
            }
        }
        return file;
    }

    private boolean safe(File file) {
        return new ZipPathTraversalChecker(file).isZipSafe();
    }

    @Test
    public void safeArchivePasses() throws IOException {
        // Dots that do not form a whole .. segment, as in a..b and ..., are accepted.
        assertTrue(safe(zip("lib/arm64/libx.so", "a..b", "...")));
    }

    @Test
    public void absoluteParentAndDriveLetterEntriesFail() throws IOException {
        // One bad entry fails the whole archive, even after a good one.
        assertFalse(safe(zip("ok.txt", "/etc/passwd")));
        assertFalse(safe(zip("lib/../../evil")));
        // A backslash also counts as a separator, so ..\evil is a parent step.
        assertFalse(safe(zip("..\\evil")));
        assertFalse(safe(zip("C:/evil")));
    }

    @Test
    public void unreadableFileFails() throws IOException {
        // A missing file and a directory both give false rather than an exception.
        assertFalse(safe(new File(folder.getRoot(), "missing.zip")));
        assertFalse(safe(folder.newFolder()));
    }
}
