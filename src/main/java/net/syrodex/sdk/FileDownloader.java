/*
 * Downloads a URL into a directory and can resume an unfinished download. download strips any
 * query from the file name, checks that the name stays inside saveDir, and sends a HEAD request
 * for the size, which it compares with a saved Properties state file. downloadFile then streams
 * the body into a temp file under CachePaths.downDir, and moveFile puts the finished file in
 * place. The temp and state files are named by the MD5 of the file name, so a retry with the same
 * name finds the earlier partial data. All work runs on the calling thread, and listener callbacks
 * fire on that thread.
 */
package net.syrodex.sdk;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

public class FileDownloader {
    private static final int BUFFER_SIZE = 8192;

    /**
     * Resume state kept in the .info file: the bytes written so far, the size the HEAD request
     * reported, and the absolute target path.
     */
    public static class DownloadInfo {
        long downloaded = 0;
        long totalSize = 0;
        String savePath = "";

        private DownloadInfo() {}
    }

    public interface DownloadListener {
        void onProgress(long downloaded, long totalSize);

        void onComplete();

        void onError(String error);
    }

    public static void download(String urlStr, String saveDir,
            String fileName, DownloadListener listener) {
        try {
            // 去除查询参数，只取文件名部分作为缓存key
            int idx = fileName.indexOf("?");
            // For "pack.zip?v=3" the name becomes "pack.zip", so both the cache key and the saved
            // file ignore the query.
            if (idx >= 0) {
                fileName = fileName.substring(0, idx);
            }

            File target = resolveTarget(saveDir, fileName);

            String hash = NexusUtils.md5(fileName);
            File tempFile = new File(CachePaths.downDir, hash + ".file");
            File infoFile = new File(CachePaths.downDir, hash + ".info");

            // 检查是否有未完成的下载
            DownloadInfo info = loadInfo(infoFile);
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            conn.setRequestMethod("HEAD");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.connect();
            // getContentLengthLong returns -1 when the server sends no length. That size turns off
            // Range requests, progress reports and state saving in downloadFile.
            long totalSize = conn.getContentLengthLong();
            conn.disconnect();

            File targetDir = new File(saveDir);
            if (!targetDir.exists() && !targetDir.mkdirs()) {
                throw new IOException("Failed to create directory");
            }

            if (info != null) {
                // A size change means the remote file differs, so the partial data and the state
                // are thrown away and a fresh DownloadInfo starts at 0.
                if (info.totalSize != totalSize) {
                    tempFile.delete();
                    infoFile.delete();
                    info = new DownloadInfo();
                    info.totalSize = totalSize;
                } else if (tempFile.exists() && tempFile.length() == totalSize) {
                    // 已下载完成，直接移动到目标位置
                    moveFile(tempFile, target.getPath());
                    listener.onComplete();
                    return;
                }
            } else {
                info = new DownloadInfo();
                info.totalSize = totalSize;
            }

            // When the sizes match but the temp file is short, info keeps its saved downloaded
            // count and the download resumes from that point.
            info.savePath = target.getAbsolutePath();

            downloadFile(urlStr, tempFile, info, infoFile, listener);
        } catch (Exception e) {
            notifyError(listener, "Download failed: " + e.getMessage());
        }
    }

    private static void downloadFile(String urlStr, File tempFile,
            DownloadInfo info, File infoFile, DownloadListener listener)
            throws Exception {
        HttpURLConnection conn = (HttpURLConnection)
                FirebasePerfUrlConnection.instrument(new URL(urlStr).openConnection());

        // Example: a saved count of 5000 with a temp file of 4096 bytes gives the header
        // "bytes=4096-", so the server resumes where the file actually ends.
        if (info.totalSize > 0) {
            info.downloaded = Math.min(info.downloaded, tempFile.length());
            conn.setRequestProperty("Range", "bytes=" + info.downloaded + "-");
        }

        conn.connect();
        // Any status other than 206 means the body is the whole file. The temp file is deleted and
        // the count reset, so writing starts at offset 0.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
            tempFile.delete();
            if (info.totalSize > 0) info.downloaded = 0;
        }

        try (RandomAccessFile raf = new RandomAccessFile(tempFile, "rw"); InputStream input = conn.getInputStream()) {

            if (info.totalSize > 0) {
                // The resume offset is the saved count, cut to the temp file's length above, the
                // same offset the Range header asked for.
                raf.seek(info.downloaded);
            }

            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead;
            long lastUpdateTime = 0;

            while ((bytesRead = input.read(buffer)) != -1) {
                raf.write(buffer, 0, bytesRead);

                if (info.totalSize > 0) {
                    info.downloaded += bytesRead;
                }

                // lastUpdateTime starts at 0, so the first chunk always reports. After that,
                // progress and the state file are written at most about every 200 ms.
                if (System.currentTimeMillis() - lastUpdateTime > 200) {
                    if (info.totalSize > 0) {
                        notifyProgress(listener, info.downloaded, info.totalSize);
                        saveInfo(info, infoFile);
                    }
                    lastUpdateTime = System.currentTimeMillis();
                }
            }

            moveFile(tempFile, info.savePath);

            // The state file is deleted once the file is in place, so the next call for this name
            // starts with no saved state.
            if (info.totalSize > 0) {
                saveInfo(info, infoFile);
                infoFile.delete();
            }

            listener.onComplete();
        } catch (Exception e) {
            // On a read or write failure, the count reached so far is saved before rethrowing.
            // download then turns the exception into onError with a "Download failed: " message.
            if (info.totalSize > 0) {
                saveInfo(info, infoFile);
            }
            throw e;
        }
    }

    /**
     * Rejects names that leave saveDir. With saveDir "/data/g", the name "../x" resolves to
     * "/data/x" and fails the prefix test. The trailing separator stops a sibling such as
     * "/data/g2" from passing as inside "/data/g".
     */
    private static File resolveTarget(String saveDir, String fileName) throws IOException {
        String basePath = new File(saveDir, "").getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        File target = new File(saveDir, fileName);
        if (!target.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid file name: " + fileName);
        }
        return target;
    }

    private static void moveFile(File source, String destPath) throws Exception {
        File dest = new File(destPath);
        // The old target is deleted first. If the rename fails, the bytes are copied and the
        // source is deleted, so when either path succeeds, only dest holds the data.
        if (dest.exists()) dest.delete();

        if (!source.renameTo(dest)) {
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(dest)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int length;
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
            }
            source.delete();
        }
    }

    private static DownloadInfo loadInfo(File infoFile) throws IOException {
        if (!infoFile.exists()) return null;

        Properties props = new Properties();
        try (FileInputStream fis = new FileInputStream(infoFile)) {
            props.load(fis);
        }

        DownloadInfo info = new DownloadInfo();
        // A state file missing one of these keys makes parseLong throw, and download reports that
        // through onError.
        info.downloaded = Long.parseLong(props.getProperty("downloaded"));
        info.totalSize = Long.parseLong(props.getProperty("totalSize"));
        info.savePath = props.getProperty("savePath");

        return info;
    }

    private static void saveInfo(DownloadInfo info, File infoFile) throws IOException {
        Properties props = new Properties();
        props.setProperty("downloaded", String.valueOf(info.downloaded));
        props.setProperty("totalSize", String.valueOf(info.totalSize));
        props.setProperty("savePath", info.savePath);

        try (FileOutputStream fos = new FileOutputStream(infoFile)) {
            props.store(fos, "Download information");
        }
    }

    private static void notifyProgress(DownloadListener listener,
            long downloaded, long totalSize) {
        listener.onProgress(downloaded, totalSize);
    }

    private static void notifyError(DownloadListener listener, String error) {
        listener.onError(error);
    }
}
