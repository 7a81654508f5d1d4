/*
 * Exercises FileUtils and GzipUtil against a JUnit TemporaryFolder, so every file lives under a
 * fresh root that is removed after each test. It covers the encoded text round trip, backup
 * renaming as seen through BakFilter, recursive directory creation and deletion, and gzip output
 * checked by decompressing it with the JDK's GZIPInputStream.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.stats.BakFilter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void base64WriteReadsBackAndPlainFilesStayPlain() throws IOException {
        File file = new File(folder.getRoot(), "stats");
        // With the flag true the stored bytes must not hold the plain text, and the leading
        // byte-order mark written here is not in the text read back.
        FileUtils.writeStringToFile(file, "\ufeffhello 世界", true);
        assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("hello"));
        assertEquals("hello 世界", FileUtils.readFileToString(file, true));
        FileUtils.writeStringToFile(file, "plain", false);
        assertEquals("plain", FileUtils.readFileToString(file, false));
        // A new empty file read without encoding returns null, not an empty string.
        assertNull(FileUtils.readFileToString(folder.newFile(), false));
    }

    @Test
    public void backupFilesAreListedByTheBakFilterAndDeletedRecursively() throws IOException {
        File root = folder.newFolder("root");
        File log = new File(root, "log");
        FileUtils.writeStringToFile(log, "x", false);
        // At this point the only file is "log", which BakFilter does not accept, so the folder
        // counts as empty for that filter.
        assertTrue(FileUtils.isDirectoryEmpty(root.getPath(), new BakFilter()));
        assertTrue(FileUtils.renameToBackup(root, log, "stat"));
        List<String> backups = FileUtils.listFilePaths(root.getPath(), new BakFilter());
        assertEquals(1, backups.size());
        // The renamed file takes the prefix passed in, then an underscore, digits and ".bak"; the
        // two rejections below show a suffix after ".bak" and an empty name both fail the filter.
        assertTrue(FileUtils.getFileName(backups.get(0)).matches("stat_\\d+\\.bak"));
        assertFalse(new BakFilter().accept("stat.bak.tmp"));
        assertFalse(new BakFilter().accept(""));

        File nested = new File(root, "a/b");
        assertTrue(FileUtils.ensureDirectory(nested));
        assertTrue(FileUtils.createFileIfAbsent(new File(nested, "f")));
        // Deletes the whole tree, including the nested file; a second call on the now missing path
        // returns false.
        assertTrue(FileUtils.deletePath(root.getPath()));
        assertFalse(root.exists());
        assertFalse(FileUtils.deletePath(root.getPath()));
    }

    @Test
    public void gzipOutputGunzipsToTheInput() throws IOException {
        // Sixteen characters repeated 50 times give 800 bytes of highly repetitive input, which
        // must compress to fewer bytes.
        byte[] input = "statistics line\n".repeat(50).getBytes(StandardCharsets.UTF_8);
        byte[] zipped = GzipUtil.gzipCompress(input);
        assertTrue(zipped.length < input.length);
        assertArrayEquals(input, new GZIPInputStream(new ByteArrayInputStream(zipped)).readAllBytes());
        // Null input yields null rather than an exception.
        assertNull(GzipUtil.gzipCompress(null));
    }
}
