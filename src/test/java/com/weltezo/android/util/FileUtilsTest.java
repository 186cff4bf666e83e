/*
 * Builds a small zip holding a folder entry, a file inside it, a top-level file and an entry whose
 * name climbs out with "../", unzips it into pkg/1 and checks what was written. It also hashes a
 * file containing abc and compares the result with the expected lowercase hex digest.
 */
package com.weltezo.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The rules resource packages rest on: unzip keeps folders and stays inside its target; md5 as the server writes it. */
public class FileUtilsTest {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    @Test
    public void unzipKeepsFoldersSkipsEscapesAndMd5IsLowerHex() throws Exception {
        File zip = mTmp.newFile("res.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Each file entry's content is its own name, so a written file can be traced back to
            // its entry; the folder entry carries no data.
            for (String name : new String[]{"fonts/", "fonts/a.ttf", "meta.json", "../evil.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/")) {
                    out.write(name.getBytes(StandardCharsets.UTF_8));
                }
                out.closeEntry();
            }
        }
        File target = new File(mTmp.getRoot(), "pkg/1");
        // Two files are counted, fonts/a.ttf and meta.json; the folder entry is not counted and
        // ../evil.txt is skipped.
        assertEquals(2, FileUtils.unzip(zip, target));
        assertEquals("fonts/a.ttf", new String(Files.readAllBytes(new File(target, "fonts/a.ttf").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(target, "meta.json").isFile());
        // ../evil.txt under pkg/1 would resolve to pkg/evil.txt, so its absence shows nothing was
        // written outside the target.
        assertFalse(new File(mTmp.getRoot(), "pkg/evil.txt").exists());

        File abc = mTmp.newFile("abc");
        Files.write(abc.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        // MD5 of "abc" is a well-known test value, written here in lowercase hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", FileUtils.getFileMd5(abc));
    }
}
