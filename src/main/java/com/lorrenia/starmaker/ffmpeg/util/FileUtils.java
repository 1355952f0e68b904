/*
 * Static file-system helpers for media work: existence and size checks, copying, moving and
 * deleting files or whole folders, reading and writing text, CRC32 checksums, free-space
 * estimates, and zip packing and unpacking. Most public methods catch their own exceptions and
 * report failure through a false, null, zero or empty-string result instead of throwing, so
 * callers must check what comes back. Copying runs through doCopy, which recurses into folders and
 * moves bytes with FileChannel transfers; move tries a rename first and falls back to copy
 * followed by delete. Closing is handed to IOUtils.closeQuietly, and because DEBUG is fixed to
 * true, copy, move and delete always log through LogUtil.
 */
package com.lorrenia.starmaker.ffmpeg.util;

import android.content.Context;
import android.net.Uri;
import android.os.StatFs;
import android.text.TextUtils;

import com.lorrenia.starmaker.utils.LogUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * 文件辅助类
 */

public class FileUtils {

    /**
     * Set to true, so copy, move, delete, isCRC32Correct and hasEnoughFreeSpace write their extra
     * verbose or debug logs.
     */
    protected static final boolean DEBUG = true;
    protected static final String TAG = "FileUtils";

    /**
     * removeExtension looks only for the last occurrence, so a.tar.gz loses just .gz.
     */
    private static final char EXTENSION_SEPARATOR = '.';

    /**
     * 文件是否存在
     * 
     * @param file
     * @return
     */
    public static boolean exist(File file) {
        return file != null && file.exists();
    }

    /**
     * 文件是否存在
     * 
     * @param path
     * @return
     */
    public static boolean exist(String path) {
        // Null or empty paths return false without building a File.
        return TextUtils.isEmpty(path) ? false : exist(new File(path));
    }

    /**
     * Unlike exist, a folder at the path gives false; only a regular file counts.
     */
    public static boolean fileExist(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        File f = new File(path);
        return f.exists() && f.isFile();
    }

    /**
     * 0 is returned for an empty path, a missing file and a truly empty file alike, so the result
     * cannot tell these cases apart.
     */
    public static long getFileLength(String path) {
        if (!TextUtils.isEmpty(path)) {
            File f = new File(path);
            if (f.exists()) {
                return f.length();
            }
        }
        return 0;
    }

    /**
     * 复制文件
     * 
     * @param src
     * @param dst
     * @return
     */
    public static boolean copy(File src, File dst) {
        if (DEBUG) {
            LogUtil.v(TAG, "Copy file from " + src + " to " + dst);
        }
        // Any IOException from doCopy is printed and turned into false; since doCopy creates dst
        // before copying, a failure can leave a partly written dst behind.
        try {
            doCopy(src, dst);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean copy(String src, String dst) {
        return copy(new File(src), new File(dst));
    }

    /**
     * Unlike move, there is no copy fallback when renameTo returns false.
     */
    public static boolean rename(String from, String to) {
        File srcFile = new File(from);
        File toFile = new File(to);
        return srcFile.renameTo(toFile);
    }

    /**
     * 删除文件, 文件夹
     * 
     * @param file
     * @return
     */
    public static boolean delete(File file) {
        if (DEBUG) {
            LogUtil.v(TAG, "Delete " + file);
        }
        // Folders are emptied depth-first before the folder itself is deleted; the first child
        // that cannot be deleted stops the walk with false and leaves the remaining entries in
        // place.
        if (file.isDirectory()) {
            for (File f : file.listFiles()) {
                if (!delete(f)) {
                    return false;
                }
            }
        }
        return file.delete();
    }

    public static boolean delete(String file) {
        return delete(new File(file));
    }

    /**
     * 移动
     * 
     * @param src
     * @param dst
     * @return
     */
    public static boolean move(File src, File dst) {
        if (DEBUG) {
            LogUtil.v(TAG, "Move file from " + src + " to " + dst);
        }
        // && binds tighter than ||, so this means: rename, or else copy and then delete the
        // source; the source is deleted only after copy reported success.
        return src.renameTo(dst) || copy(src, dst) && delete(src);
    }

    public static boolean move(String src, String dst) {
        return move(new File(src), new File(dst));
    }

    /**
     * 创建文件夹
     * 
     * @param file
     * @return
     */
    public static boolean mkdirs(File file) {
        // Also true when the path already exists as a regular file rather than a folder.
        return file.exists() || file.mkdirs();
    }

    public static boolean mkdirs(String path) {
        return mkdirs(new File(path));
    }

    /**
     * 读取文本文件内容
     * 
     * @param file
     * @return
     */
    public static String readContent(File file) {
        // null means the file is missing or could not be opened, read or closed. Lines are
        // appended without their line breaks, so a file holding the lines a and b yields ab.
        if (!file.exists()) {
            return null;
        }
        BufferedReader input = null;
        try {
            // InputStreamReader without a charset decodes with the platform default.
            input = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
        } catch (FileNotFoundException e) {
            return null;
        }
        String line;
        StringBuilder sb = new StringBuilder();
        try {
            while ((line = input.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            IOUtils.closeQuietly(input);
            return null;
        }
        try {
            input.close();
        } catch (IOException e) {
            return null;
        }
        return sb.toString();
    }

    /**
     * 从文本文件读取
     * 
     * @param file
     * @return
     */
    public static String readContent(String file) {
        return readContent(new File(file));
    }

    /**
     * 获得Uri
     * 
     * @param file
     * @return
     */
    public static Uri toUri(File file) {
        // Null for a null or missing file, so a Uri is produced only for paths that exist at call
        // time.
        return file != null && file.exists() ? Uri.fromFile(file) : null;
    }

    public static Uri toUri(String file) {
        return toUri(new File(file));
    }

    /**
     * 获得存储卡文件夹
     * 
     * @param context
     * @return
     */
    public static File getStorageDir(Context context) {
        // Passing null asks for the root of the app's own folder on external storage rather than a
        // typed subfolder.
        return context.getExternalFilesDir(null);
    }

    /**
     * 获得存储卡文件夹名
     * 
     * @param context
     * @return
     */
    public static String getStorageDirPath(Context context) {
        return getStorageDir(context).getAbsolutePath();
    }

    /**
     * 获得files文件夹
     * 
     * @param context
     * @return
     */
    public static File getFilesDir(Context context) {
        return context.getFilesDir();
    }

    /**
     * 获得临时文件夹
     * 
     * @param context
     * @return
     */
    public static File getTempDir(Context context) {
        return context.getCacheDir();
    }

    public static long getFreeSpaceInBytes(String localPath) {
        // Empty path gives 0 without touching the file system.
        if (TextUtils.isEmpty(localPath)) {
            return 0;
        }
        long stat = 0;
        try {
            File file = new File(localPath);
            stat = file.getFreeSpace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // File.getFreeSpace gives 0 when the path does not name a file system location, so a zero
        // or negative result falls back to StatFs available bytes; if both fail, 0 is returned.
        if (stat <= 0) {
            try {
                StatFs statFs = new StatFs(localPath);
                stat = statFs.getAvailableBytes();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return stat;
    }

    /**
     * 简单判断是否有足够的存储空间
     * 
     * @param audioBitRate audio bit-rate
     * @param videoBitRate video bit-rate
     * @param duration 时长
     * @param savePath
     * @return true if OK.
     */
    public static boolean hasEnoughFreeSpace(final int audioBitRate, final int videoBitRate,
            final long duration, final File savePath) {
        // A null target counts as not enough space.
        if (savePath == null) {
            return false;
        }
        final long freeSpaceInBytes = getFreeSpaceInBytes(savePath.getAbsolutePath());
        LogUtil.d(TAG, "hasEnoughFreeSpace()--->freeSpaceInBytes = "
                + freeSpaceInBytes
                + "\nfreeSpaceInM = "
                + ((freeSpaceInBytes / 1024) / 1024) + "M");
        // Example: audio 128000 plus video 2000000 is 2128000, times duration 10000 gives
        // 21280000000 (long arithmetic because duration is long), divided by 8000 gives 2660000,
        // times 15 gives 39900000. The division runs before the multiplication, so its remainder
        // is dropped first.
        final long paddedSpaceRequired = (audioBitRate + videoBitRate) * duration / 8000 * 15;
        if (DEBUG) {
            LogUtil.v(TAG,
                    "hasEnoughFreeSpace()\t"
                            + " -- freeSpaceInBytes: " + freeSpaceInBytes
                            + "\t -- paddedSpaceRequired: " + paddedSpaceRequired
                            + "\t -- duration: " + duration
                            + "\t -- videoBitRate: " + videoBitRate
                            + "\t -- audioBitRate: " + audioBitRate);
        }
        // Strictly greater: free space equal to the estimate counts as not enough.
        return freeSpaceInBytes > paddedSpaceRequired;
    }

    /**
     * Folders are recreated at dst and filled recursively under the same names; files are copied
     * with FileChannel.transferFrom. IOExceptions are not caught here but reach copy, and the
     * finally block closes each channel before its stream.
     */
    protected static void doCopy(File src, File dst) throws IOException {
        if (src.isDirectory()) {
            dst.mkdirs();
            for (File file : src.listFiles()) {
                doCopy(file, new File(dst, file.getName()));
            }
            return;
        }
        // Caps each transferFrom call at 1 MiB; a 2.5 MiB source takes three calls moving 1, 1 and
        // 0.5 MiB.
        long size = 1024 * 1024;
        // Deleting and recreating dst keeps an older, longer file from leaving trailing bytes
        // after a shorter copy.
        if (dst.exists()) {
            dst.delete();
        }
        dst.createNewFile();
        FileInputStream input = null;
        FileChannel inr = null;
        FileOutputStream output = null;
        FileChannel outr = null;
        try {
            input = new FileInputStream(src);
            inr = input.getChannel();
            output = new FileOutputStream(dst);
            outr = output.getChannel();
            long pos = 0;
            long count = inr.size();
            // do-while so an empty source still makes one call: transferFrom returns 0, count is
            // already 0 and the loop ends.
            do {
                long sent = outr.transferFrom(inr, pos, size);
                pos += sent;
                count -= sent;
            } while (count > 0);
        } finally {
            IOUtils.closeQuietly(outr);
            IOUtils.closeQuietly(output);
            IOUtils.closeQuietly(inr);
            IOUtils.closeQuietly(input);
        }
    }

    /**
     * 获得文件的CRC32值。
     * 
     * @param path
     * @return
     */
    public static long getCRC32(String path) {
        // Every byte read through CheckedInputStream updates crc32, so draining the stream one
        // byte at a time leaves the checksum of the whole file, returned as an unsigned 32-bit
        // value in a long; any open or read error returns 0 instead.
        FileInputStream fileinputstream = null;
        CRC32 crc32;
        CheckedInputStream checkedinputstream = null;
        crc32 = new CRC32();

        try {
            fileinputstream = new FileInputStream(new File(path));
            checkedinputstream = new CheckedInputStream(fileinputstream, crc32);
            do {
                int read = checkedinputstream.read();
                if (read == -1) {
                    break;
                }
            } while (true);

            return crc32.getValue();
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            if (fileinputstream != null) {
                try {
                    fileinputstream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (checkedinputstream != null) {
                try {
                    checkedinputstream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }

    /**
     * 传入一个CRC32的值，比较本地文件的CRC32和你输入的是否一样。
     * 
     * @param path
     * @param crc
     * @return 是否匹配
     */
    public static boolean isCRC32Correct(String path, long crc) {
        // With DEBUG on, the log computes the checksum once more, so the file is read twice.
        if (DEBUG)
            LogUtil.d(TAG, getCRC32(path) + "<===>" + crc);

        // 0 is what getCRC32 returns on failure, so an expected value of 0 is refused outright
        // instead of matching a failed read.
        if (crc == 0) {
            return false;
        }

        return getCRC32(path) == crc;
    }

    /**
     * The caller owns and must close the returned stream; null comes back for a missing file or
     * when opening fails.
     */
    public static FileInputStream getFileInputStream(String path) {
        try {
            File f = new File(path);
            if (f.exists()) {
                return new FileInputStream(f);
            }
        } catch (Exception ioe) {
            ioe.printStackTrace();
        }
        return null;
    }

    /**
     * Returns an empty string, not null, for a missing file or an error; lines are joined without
     * breaks by convertStreamToString.
     */
    public static String getFileToStringFromPath(String path) {
        try {
            File f = new File(path);
            if (f.exists()) {
                return convertStreamToString(new FileInputStream(f));
            }
        } catch (Exception ioe) {
            ioe.printStackTrace();
        }
        return "";
    }

    /**
     * Closes the given stream in every case. Lines are joined without line breaks and decoded with
     * the platform charset; after an exception or OutOfMemoryError the text read so far is
     * returned.
     */
    public static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (OutOfMemoryError ex2) {
            ex2.printStackTrace();
            System.gc();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Creates every folder named in fileName under paths and returns the file inside the last one.
     * Example: paths /out/ and fileName a/b/c.txt grow paths to /out/a/ and then /out/a/b/,
     * creating each, and return /out/a/b/ plus c.txt.
     */
    public static File getRealFileName(String paths, String fileName) {

        File file = null;
        String[] dirs = fileName.split("/"); // 按斜杠分开
        if (dirs.length > 1) {
            for (int i = 0; i < dirs.length - 1; i++) {
                paths += dirs[i] + "/";
                file = new File(paths);
                if (!file.exists())
                    file.mkdirs();
            }
            file = new File(paths, dirs[dirs.length - 1]);
        } else {
            // With no slash in fileName no folders are created, and the parts are joined with an
            // explicit slash.
            file = new File(paths + "/" + fileName);
        }
        return file;
    }

    /**
     * 获取完整文件名称（含后缀）
     * 
     * @param path
     * @return
     */
    public static String getFileName(String path) {
        // Example: /a/b/c.mp4 gives c.mp4; a path with no separator, or a null or empty one, comes
        // back unchanged.
        if (!TextUtils.isEmpty(path)) {
            int file_name_index = path.lastIndexOf(File.separator);
            if (file_name_index != -1) {
                path = path.substring(file_name_index + 1);
            }
        }
        return path;
    }

    /**
     * Extracts every entry of zipFile under folderPath. folderPath is joined to entry names by
     * plain string concatenation, so it should end with a separator. Any exception, including a
     * refused entry name, closes the archive, deletes zipFile itself and returns false, leaving
     * files already extracted in place.
     */
    public static boolean upZipFile(File zipFile, String folderPath) {
        ZipFile zfile = null;

        try {
            File desDir = new File(folderPath);
            if (!desDir.exists()) {
                desDir.mkdirs();
            }
            zfile = new ZipFile(zipFile);
            Enumeration zList = zfile.entries();
            ZipEntry ze = null;
            byte[] buf = new byte[1024];
            while (zList.hasMoreElements()) {
                ze = (ZipEntry) zList.nextElement();
                DLog.d("fileName:" + ze.getName());
                // Names with a .. segment, such as a/../b, are refused; the throw goes to the
                // outer catch like any other failure.
                if (hasParentSegment(ze.getName())) {
                    throw new IOException("Invalid zip entry name: " + ze.getName());
                }

                if (ze.isDirectory()) {
                    String dirstr = folderPath + ze.getName();
                    // The folder path is turned back into bytes as ISO-8859-1 and decoded again as
                    // GB2312; file entries go through getRealFileName without this step.
                    dirstr = new String(dirstr.getBytes("8859_1"), "GB2312");
                    File f = new File(dirstr);
                    if (!f.exists()) {
                        // mkdir creates only the last level, so it succeeds only when the parent
                        // folder already exists.
                        f.mkdir();
                    }
                } else {
                    // getRealFileName creates the folders named in the entry path, so a file still
                    // gets its parents when the archive has no folder entries for them.
                    OutputStream os = new BufferedOutputStream(new FileOutputStream(
                            getRealFileName(folderPath, ze.getName())));
                    InputStream is = null;
                    try {
                        is = new BufferedInputStream(zfile.getInputStream(ze));
                        int readLen = 0;
                        while ((readLen = is.read(buf, 0, 1024)) != -1) {
                            os.write(buf, 0, readLen);
                        }
                        // Closing here and again in finally is harmless to the result because
                        // closeQuietly drops any error from the repeated close.
                        is.close();
                        os.close();
                    } finally {
                        IOUtils.closeQuietly(is);
                        IOUtils.closeQuietly(os);
                    }
                }
            }
            zfile.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (zfile != null) {
                try {
                    zfile.close();
                } catch (IOException ignored) {
                }
            }
            zipFile.delete(); // 删除压缩包
            return false;
        }
        return true;
    }

    /**
     * Splits on both forward and back slashes, so names like a..b or ..x pass while a/../b fails.
     */
    private static boolean hasParentSegment(String name) {
        for (String segment : name.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike delete, failures on children are ignored and the walk continues; the result only says
     * whether the file, or the folder after emptying, was deleted. A path that is neither file nor
     * folder, such as a missing one, gives false, and a null listing is treated as an empty
     * folder.
     */
    public static boolean deleteFile(File file) {
        if (file.isFile()) {
            return file.delete();
        } else if (file.isDirectory()) {
            File files[] = file.listFiles();
            if (files == null || files.length == 0) {
                return file.delete();
            }
            for (File f : files) {
                deleteFile(f);
            }
            return file.delete();
        }
        return false;
    }

    /**
     * 做一个判定某个文件夹下面的所有文件是否存在根据相应的拓展名
     * 
     * @param path 文件夹的路径
     * @param expands 包含的拓展名
     * @return
     */
    public static boolean checkFilesExistByExpand(String path, final String... expands) {

        // True once the folder holds at least one entry whose lower-cased name ends with a dot
        // plus one of expands. Only the names are lower-cased, so extensions must be passed in
        // lower case: mp4 matches CLIP.MP4. A missing path, or one whose listing is null, gives
        // false.
        File f = new File(path);
        if (f.exists()) {

            String[] names = f.list(new FilenameFilter() {

                @Override
                public boolean accept(File dir, String name) {
                    for (String expand : expands) {

                        if (filterByExpand(name, expand)) {
                            return true;
                        }

                    }

                    return false;
                }

                boolean filterByExpand(String oldname, String expand) {

                    return oldname.toLowerCase().endsWith("." + expand);
                }
            });

            if (names != null && names.length > 0) {

                return true;
            }
        }

        return false;
    }

    /**
     * 删除拓展名
     * 
     * @param filename
     * @return
     */
    public static String removeExtension(final String filename) {
        // Example: clip.mp4 gives clip, and a name with no dot comes back unchanged.
        if (filename == null) {
            return null;
        }
        final int index = filename.lastIndexOf(EXTENSION_SEPARATOR);
        if (index == -1) {
            return filename;
        } else {
            return filename.substring(0, index);
        }
    }

    /**
     * Normally appends. Once the file exceeds 200 KiB, its whole current content is read and
     * placed after the new text, and the file is rewritten from the start, so the newest text
     * comes first. Errors are printed to standard output and otherwise dropped.
     */
    public static void writeString(File file, String content) {
        try {
            boolean append = true;
            // 超过200kb时，将新内容插入文件首部并覆盖写入
            if (file.exists() && file.length() > 200 * 1024) {
                content += readFile(file, 0);
                append = false;
            }
            FileWriter out = new FileWriter(file, append);
            out.write(content);
            out.flush();
            out.close();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * 写文件
     * 
     * @param file
     * @param content
     * @param append
     * @return
     */
    public static boolean writeString(File file, String content, boolean append) {
        // True only when open, write, flush and close all succeed; FileWriter encodes with the
        // platform default charset.
        try {
            FileWriter out = new FileWriter(file, append);
            out.write(content);
            out.flush();
            out.close();
            return true;
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return false;
    }

    /**
     * Skips skipLen bytes, reads the rest into memory and decodes it with the platform default
     * charset; null on any error.
     */
    public static String readFile(File f, int skipLen) {
        FileInputStream is = null;
        try {
            is = new FileInputStream(f);
            is.skip(skipLen);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len = 0;
            while ((len = is.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
            byte[] data = bos.toByteArray();
            is.close();
            bos.close();
            return new String(data);
        } catch (Exception e) {
            System.out.println(e.getMessage());
            IOUtils.closeQuietly(is);
            return null;
        }
    }

    /**
     * Returns false at the first file that cannot be read or added, for example a second file
     * with the same name; the archive is then incomplete.
     */
    public static boolean zipFileOrDirectory(ZipOutputStream zos, File f) {

        // Each file becomes one entry named only by its own name, so the folder structure is
        // flattened and folders add no entries themselves. Recursion passes the same stream down;
        // the caller opens, finishes and closes zos, and only the input file is closed here.
        FileInputStream in = null;
        try {
            if (!f.isDirectory()) {
                byte[] buf = new byte[1024];
                in = new FileInputStream(f);
                zos.putNextEntry(new ZipEntry(f.getName()));
                int len;
                while ((len = in.read(buf)) != -1) {
                    zos.write(buf, 0, len);
                }
                // Complete the entry
                zos.closeEntry();
            } else {
                File[] list = f.listFiles();
                for (File file : list) {
                    if (!zipFileOrDirectory(zos, file)) {
                        return false;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * 清除掉 文本文件里面的内容
     * 
     * @param filePath
     */
    public static void cleanFileContent(String filePath) {

        // A FileWriter opened without append truncates the file to zero length; missing files are
        // not created.
        File f = new File(filePath);
        try {
            if (f.exists()) {

                FileWriter out = new FileWriter(f);
                out.write("");
                out.flush();
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

}
