/*
 * Checks the file helpers: copy, move, touch, reading a file into a string, and copying an asset
 * either as is or gzipped. Every file is created inside a JUnit TemporaryFolder, so each test
 * starts with an empty directory that is deleted when the test ends.
 */
package net.selnevel.gowrap.io.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    /**
     * The rule makes a fresh directory for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void filesAreCopiedMovedAndTouched() throws Exception {
        File src = folder.newFile("a.txt");
        Files.write(src.toPath(), "rainbow".getBytes(StandardCharsets.UTF_8));
        File copy = new File(folder.getRoot(), "b.txt");
        // The destination does not exist beforehand, so copy has to create it.
        FileUtils.copy(src, copy);
        assertEquals("rainbow", FileUtils.toString(copy, "UTF-8"));

        File moved = new File(folder.getRoot(), "c.txt");
        FileUtils.move(copy, moved);
        // A move leaves no source file behind.
        assertFalse(copy.exists());
        assertEquals("rainbow", FileUtils.toString(moved, "UTF-8"));

        // touching keeps the contents and moves the timestamp
        assertTrue(moved.setLastModified(1000000000L));
        FileUtils.touch(moved);
        assertEquals("rainbow", FileUtils.toString(moved, "UTF-8"));
        // The old timestamp was set to 1000000000 ms, so any later value shows that touch updated
        // it.
        assertTrue(moved.lastModified() > 1000000000L);
    }

    @Test
    public void assetsAreCopiedAndGzipped() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File copy = new File(folder.getRoot(), "level.txt");
        // This reads the level.txt asset from the test application's assets.
        FileUtils.copyFromAsset(context, "level.txt", copy);
        assertEquals("rainbow road", FileUtils.toString(copy, "UTF-8"));

        // a .gz destination is packed
        File packed = new File(folder.getRoot(), "packed.txt.gz");
        FileUtils.gzipCopyFromAsset(context, "level.txt", packed);
        // The file decompresses through GZIPInputStream, which shows it was written as gzip and
        // not copied as plain text.
        try (GZIPInputStream in = new GZIPInputStream(new java.io.FileInputStream(packed))) {
            assertEquals("rainbow road", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
