package com.lorrenia.starmaker.ffmpeg.util;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Zipping a folder tells the caller whether every file went in: a folder whose subfolders hold
     * two files of the same name cannot be archived whole.
     */
    @Test
    public void zipFolderReportsWhetherEveryFileWentIn() throws IOException {
        File folder = tmp.newFolder("take");
        Files.write(new File(tmp.newFolder("take", "a"), "vocal.pcm").toPath(), new byte[] {1});
        Files.write(new File(folder, "song.m4a").toPath(), new byte[] {2});
        ZipOutputStream zos = new ZipOutputStream(new ByteArrayOutputStream());
        boolean whole = FileUtils.zipFileOrDirectory(zos, folder);

        Files.write(new File(tmp.newFolder("take", "b"), "vocal.pcm").toPath(), new byte[] {3});
        zos = new ZipOutputStream(new ByteArrayOutputStream());
        assertEquals("true false", whole + " " + FileUtils.zipFileOrDirectory(zos, folder));
    }
}
