/*
 * Packs a single file, a directory tree or a list of paths into one zip archive through a shared
 * recursive walk that writes each regular file as an entry. It also extracts an archive into a
 * directory. Extraction checks every entry's resolved path against the target directory before
 * writing, and reports success together with the path of the first entry. On any failure it closes
 * what is open and deletes the source archive.
 */
package com.jalbetec.utils;

import android.text.TextUtils;
import android.util.Log;

import androidx.core.util.Pair;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class AMSZipUtils {

    private static final String TAG = "AMSZipUtils";
    private static final int BUFFER_SIZE = 4096;

    /**
     * Empty paths throw. A missing source returns before the output file is opened, so no archive
     * is created. For a directory, topLevel true drops its own name: zipping logs/ that holds
     * a.txt and sub/b.txt yields entries a.txt and sub/b.txt.
     */
    public static void zipFile(String srcFilePath, String zipFilePath) throws IllegalArgumentException, IOException {

        if (TextUtils.isEmpty(srcFilePath) || TextUtils.isEmpty(zipFilePath)) {
            throw new IllegalArgumentException("path could not be null!");
        }

        File srcFile = new File(srcFilePath);
        if (!srcFile.exists()) {
            return;
        }

        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFilePath));
        try {
            zip(srcFile, srcFile.getName(), true, zos);
            // finish writes the central directory, and close in finally releases the file even
            // when an entry fails.
            zos.finish();
        } finally {
            zos.close();
        }
    }

    public static void zipFiles(List<String> srcFilePathList, String zipFilePath) throws IllegalArgumentException, IOException {
        zipFiles(srcFilePathList, zipFilePath, null);
    }

    /**
     * 压缩文件列表到指定路径
     *
     * @param srcFilePathList 压缩文件列表
     * @param zipFilePath     压缩后文件路径
     * @param mergeParentPath 是否先将srcFilePathList所有文件移动到该目录下(不传为文件列表压缩到一起)
     * @throws IllegalArgumentException
     * @throws IOException
     */
    public static void zipFiles(List<String> srcFilePathList, String zipFilePath, String mergeParentPath) throws IllegalArgumentException, IOException {

        if (null == srcFilePathList || TextUtils.isEmpty(zipFilePath)) {
            throw new IllegalArgumentException("path could not be null!");
        }

        // An empty list returns before the output stream exists, so no archive file is created.
        if (srcFilePathList.size() <= 0) {
            return;
        }

        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFilePath));
        try {
        if (TextUtils.isEmpty(mergeParentPath)) {
            // Null, empty and missing paths are skipped. Two sources that share a file name
            // produce duplicate entries, which ZipOutputStream rejects with a ZipException.
            for (String srcFilePath : srcFilePathList) {
                if (!TextUtils.isEmpty(srcFilePath)) {
                    File srcFile = new File(srcFilePath);
                    if (srcFile.exists()) {
                        zip(srcFile, srcFile.getName(), true, zos);
                    }
                }
            }
        } else {
            // Merge mode moves, rather than copies, every source into mergeParentPath and then
            // zips that whole directory. Its contents therefore sit at the archive root, together
            // with any files already present there.
            if (!AMSFileUtils.mkdirs(mergeParentPath)) {
                throw new IOException("mkdirs " + mergeParentPath + " failed!!!");
            }

            List<String> fileList = new ArrayList<>();
            for (String srcFilePath : srcFilePathList) {
                File srcFile = new File(srcFilePath);
                File destFile = new File(mergeParentPath, srcFile.getName());
                AMSFileUtils.move(srcFile, destFile);
                fileList.add(destFile.getAbsolutePath());
            }

            File parentDir = new File(mergeParentPath);
            zip(parentDir, parentDir.getName(), true, zos);
        }
        zos.finish();
        } finally {
            zos.close();
        }
    }

    /**
     * Writes srcFile into zos under entryName. Directories recurse with topLevel false, so deeper
     * entries are prefixed with the parent entry name and File.separator. A path that is neither a
     * file nor a directory adds nothing.
     */
    private static void zip(File srcFile, String entryName, boolean topLevel, ZipOutputStream zos) throws IOException {

        Log.d(TAG, "srcFile = " + srcFile.toString() + ", entryName = " + entryName);
        if (srcFile.isFile()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(srcFile);
                ZipEntry zipEntry = new ZipEntry(entryName);
                zos.putNextEntry(zipEntry);

                byte[] buffer = new byte[BUFFER_SIZE];
                int count;
                while ((count = fis.read(buffer)) != -1) {
                    zos.write(buffer, 0, count);
                }
                zos.closeEntry();
            } finally {
                if (fis != null) {
                    fis.close();
                }
            }
        } else if (srcFile.isDirectory()) {
            String[] contentList = srcFile.list();
            Log.d(TAG, "srcFile.list = " + Arrays.toString(srcFile.list()));
            // An empty directory still gets an entry ending in a separator, so it reappears on
            // extraction; for an empty top-level directory that entry is its own name.
            if (contentList.length <= 0) {
                ZipEntry zipEntry = new ZipEntry(entryName + File.separator);
                zos.putNextEntry(zipEntry);
                zos.closeEntry();
            }

            for (int i = 0; i < contentList.length; i++) {
                String nestedEntryName = topLevel ? contentList[i] : entryName + File.separator + contentList[i];
                zip(new File(srcFile, contentList[i]), nestedEntryName, false, zos);
            }
        }
    }

    public static Pair<Boolean, String> unZipFile(File srcFile, String tarPath) {
        return unZipFile(srcFile, tarPath, false);
    }

    /**
     * Returns (true, absolute path of the first entry). With getParentPath it returns that path if
     * it is a directory, otherwise its parent: first entry lib/a.so under /x gives /x/lib/a.so, or
     * /x/lib. The target directory is created if absent. Any exception yields (false, null) after
     * the source archive is deleted.
     */
    public static Pair<Boolean, String> unZipFile(File srcFile, String tarPath, boolean getParentPath) {
        ZipFile zipFile = null;
        OutputStream os = null;
        InputStream is = null;
        try {
            File path = new File(tarPath);
            if (!path.exists()) {
                path.mkdirs();
            }

            String firstEntryPath = null;
            boolean isFirstEntry = true;

            zipFile = new ZipFile(srcFile);
            Enumeration<?> entries = zipFile.entries();
            byte[] buffer = new byte[1024];
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                // Runs before the first entry is recorded or anything is written, so an entry that
                // resolves outside tarPath aborts extraction through the catch block.
                ensureInsideDir(tarPath, new File(tarPath, entry.getName()));
                if (isFirstEntry) {
                    isFirstEntry = false;
                    firstEntryPath = new File(tarPath, entry.getName()).getAbsolutePath();
                }

                if (entry.isDirectory()) {
                    String name = entry.getName();
                    // Directory names are re-read as GB2312 and checked again, because the
                    // re-decoded name can be a different path from the one verified above.
                    name = new String(name.getBytes("8859_1"), "GB2312");
                    File folder = new File(tarPath, name);
                    ensureInsideDir(tarPath, folder);
                    if (!folder.exists()) {
                        folder.mkdir();
                    }
                    continue;
                }

                os = new BufferedOutputStream(new FileOutputStream(AMSFileUtils.getRealFileName(tarPath, entry.getName())));
                is = new BufferedInputStream(zipFile.getInputStream(entry));
                int readLen = 0;
                while ((readLen = is.read(buffer, 0, 1024)) != -1) {
                    os.write(buffer, 0, readLen);
                }

                // Streams are closed per entry. os and is hold only the latest pair, which is what
                // the catch block closes.
                is.close();
                os.close();
            }
            zipFile.close();

            if (!getParentPath) {
                return new Pair<>(true, firstEntryPath);
            }

            // With no entries, firstEntryPath is still null. The plain call returns that null with
            // true, while here new File(null) throws NullPointerException, which the catch
            // handles.
            File soPath = new File(firstEntryPath);
            firstEntryPath = soPath.isDirectory() ? firstEntryPath : soPath.getParent();

            return new Pair<>(true, firstEntryPath);
        } catch (Exception e) {
            e.printStackTrace();
            closeQuietly(os);
            closeQuietly(is);
            closeQuietly(zipFile);
            srcFile.delete();
        }

        return new Pair<>(false, null);
    }

    /**
     * Closes c if it is non-null and discards any IOException.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Canonical paths resolve .. segments and symbolic links before comparing. The base itself is
     * allowed; otherwise the target must begin with the base plus a separator, so /data/out2 does
     * not pass for base /data/out.
     */
    private static void ensureInsideDir(String baseDir, File target) throws IOException {
        String basePath = new File(baseDir).getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePrefix)) {
            throw new IOException("zip entry is outside of the target dir: " + target.getPath());
        }
    }
}
