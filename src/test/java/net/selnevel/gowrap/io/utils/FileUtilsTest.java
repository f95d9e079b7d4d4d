package net.selnevel.gowrap.io.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void filesAreCopiedMovedAndTouched() throws Exception {
        File src = folder.newFile("a.txt");
        Files.write(src.toPath(), "rainbow".getBytes(StandardCharsets.UTF_8));
        File copy = new File(folder.getRoot(), "b.txt");
        FileUtils.copy(src, copy);
        assertEquals("rainbow", FileUtils.toString(copy, "UTF-8"));

        File moved = new File(folder.getRoot(), "c.txt");
        FileUtils.move(copy, moved);
        assertFalse(copy.exists());
        assertEquals("rainbow", FileUtils.toString(moved, "UTF-8"));

        FileUtils.touch(moved);
        assertEquals(0, moved.length());
    }
}
