/*
 * Packs a list of files into a timestamped ZIP in the same cache "face_detection" folder that
 * BitmapCacheUtil writes to, and deletes lists of files. createZipFromFiles copies each existing
 * regular file in as a flat entry named after the file, skips entries that fail, and returns the
 * archive path only when at least one entry was written. deleteFiles takes the same kind of path
 * list, for example to remove the source files after zipping. It returns how many files were
 * actually removed.
 */
package com.milelin.st_media_stream.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 文件压缩工具类
 * 用于将多个文件压缩成ZIP文件
 */
public class ZipUtil {

    private static final String TAG = "ZipUtil";

    /**
     * 将多个文件压缩成一个ZIP文件
     *
     * @param context          Android Context，用于获取缓存目录
     * @param filePaths        需要压缩的文件路径列表
     * @param zipFileNamePrefix ZIP文件名前缀
     * @return 返回ZIP文件的完整路径，失败返回null
     */
    public static String createZipFromFiles(Context context, List<String> filePaths, String zipFileNamePrefix) {
        // A null or empty list returns null before any file or directory is created.
        if (filePaths == null || filePaths.isEmpty()) {
            Log.w(TAG, "文件列表为空，无法创建ZIP");
            return null;
        }

        try {
            // 获取缓存目录
            File cacheDir = new File(context.getCacheDir(), "face_detection");
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }

            // 生成带时间戳的ZIP文件名
            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.getDefault()).format(new Date());
            String zipFileName = zipFileNamePrefix + "_" + timestamp + ".zip";
            File zipFile = new File(cacheDir, zipFileName);

            // 创建ZIP输出流
            FileOutputStream fos = new FileOutputStream(zipFile);
            ZipOutputStream zipOut = new ZipOutputStream(fos);

            int fileCount = 0;
            // 逐个添加文件到ZIP
            for (String filePath : filePaths) {
                File file = new File(filePath);
                if (file.exists() && file.isFile()) {
                    try {
                        // 获取文件名（保留原文件名）
                        String fileName = file.getName();
                        // Only the bare file name is stored, so the folder structure is flattened.
                        // Two paths with the same name make putNextEntry throw a ZipException,
                        // which is an IOException, so the second file is logged and skipped.
                        ZipEntry zipEntry = new ZipEntry(fileName);
                        zipOut.putNextEntry(zipEntry);

                        // 读取文件内容并写入ZIP
                        try (FileInputStream fis = new FileInputStream(file)) {
                            byte[] buffer = new byte[1024];
                            int length;
                            // read returns -1 at end of file, which ends the loop; the data is
                            // copied in chunks of up to 1024 bytes.
                            while ((length = fis.read(buffer)) > 0) {
                                zipOut.write(buffer, 0, length);
                            }
                        }
                        zipOut.closeEntry();
                        fileCount++;
                        Log.d(TAG, "成功添加文件到ZIP: " + fileName);
                    } catch (IOException e) {
                        Log.e(TAG, "添加文件到ZIP失败: " + filePath + ", 错误: " + e.getMessage());
                    }
                } else {
                    Log.w(TAG, "文件不存在或不是文件: " + filePath);
                }
            }

            // Closing the ZipOutputStream writes the central directory and also closes fos, so the
            // second close has nothing left to do.
            zipOut.close();
            fos.close();

            if (fileCount > 0) {
                Log.d(TAG, "成功创建ZIP文件: " + zipFile.getAbsolutePath() + ", 包含 " + fileCount + " 个文件");
                return zipFile.getAbsolutePath();
            } else {
                Log.e(TAG, "没有成功添加任何文件到ZIP");
                // 删除空的ZIP文件
                if (zipFile.exists()) {
                    // The archive was already written and closed, so an archive with no entries is
                    // removed and null is returned.
                    zipFile.delete();
                }
                return null;
            }
        } catch (IOException e) {
            Log.e(TAG, "创建ZIP文件失败: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 删除指定的文件列表
     *
     * @param filePaths 要删除的文件路径列表
     * @return 返回成功删除的文件数量
     */
    public static int deleteFiles(List<String> filePaths) {
        if (filePaths == null || filePaths.isEmpty()) {
            return 0;
        }

        int deleteCount = 0;
        // Missing paths and directories are logged and not counted, so the result can be smaller
        // than the list size.
        for (String filePath : filePaths) {
            File file = new File(filePath);
            if (file.exists() && file.isFile()) {
                if (file.delete()) {
                    deleteCount++;
                    Log.d(TAG, "成功删除文件: " + filePath);
                } else {
                    Log.w(TAG, "删除文件失败: " + filePath);
                }
            } else {
                Log.w(TAG, "文件不存在: " + filePath);
            }
        }

        Log.d(TAG, "总共删除了 " + deleteCount + " 个文件");
        return deleteCount;
    }
}
