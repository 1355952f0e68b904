/*
 * Static helpers that move bytes between Android assets, the app cache directory, local files and
 * HTTP downloads. Assets are mirrored under cacheDir/assets. getAssetsCacheFile names the mirror
 * path, getBytesFromAssets fills that path on the first read and serves from it afterwards, and
 * getCacheFileFromAssets relies on that side effect. extractAssets recursively copies whole asset
 * folders into the same tree. downloadZipFile fetches an archive to a path, and unpackZip expands
 * it into that file's parent directory. Most methods print I/O failures and return null, false or
 * nothing; toByteArray and extractAssets throw instead.
 */
package com.lorrenia.stvideosdk.core.utils;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.lorrenia.stvideosdk.app.APP;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {
    /**
     * Scheme prefixes added by getSchemeAssetsPath and getSchemaExfilePath, so the engine can tell
     * a packaged asset from an external file.
     */
    public static final String SCHEMA_ASSETS = "assets://";
    public static final String SCHEMA_EXFILE = "exfile://";

    public static void writeDataToFile(ByteBuffer data, String path) {
        FileOutputStream outputStream = null;

        try {
            // FileOutputStream truncates an existing file, so the path ends up holding only this
            // buffer.
            outputStream = new FileOutputStream(path);
            // Writes the first limit bytes of the backing array starting at arrayOffset and
            // ignores the buffer's position. For example, a limit of 100 writes 100 bytes. A
            // direct buffer has no accessible array, and array() throws for it.
            outputStream.write(data.array(), data.arrayOffset(), data.limit());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void writeDataToFile(byte[] data, String path) {
        FileOutputStream outputStream = null;

        try {
            outputStream = new FileOutputStream(path);
            outputStream.write(data);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Copies in 4096-byte chunks until read returns -1. The stream is not closed here, so the
     * caller keeps ownership of it.
     */
    public static byte[] toByteArray(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n = 0;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
        }
        return output.toByteArray();
    }

    public static String toString(InputStream inputStream) {
        // Decodes with the platform default charset.
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = bufferedReader.readLine()) != null) {
                // readLine strips line terminators, so lines are joined with no separator. For
                // example, "a\nb" becomes "ab".
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // Closing the reader also closes the caller's input stream.
            bufferedReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * 获得glide加载asset目录下的路径
     */
    public static String getGlideAssetsPath(String name) {
        return "file:///android_asset/" + name;
    }

    /**
     * 获得SDK自动释放出来的assets缓存路径
     */
    public static File getAssetsCacheFile(String name) {
        // Resolves to a child of cacheDir. For example, name "a/b.png" gives
        // cacheDir/assets/a/b.png, which is the same tree that extractAssets writes into.
        return new File(APP.INSTANCE.getContext().getCacheDir(), "/assets/" + name);
    }

    /**
     * 获得引擎加载的外部缓存路径
     */
    public static String getSchemaExfilePath(String name) {
        return SCHEMA_EXFILE + name;
    }

    /**
     * 获得引擎加载的asset路径
     */
    public static String getSchemeAssetsPath(String name) {
        return SCHEMA_ASSETS + name;
    }

    /**
     * 根据文件名称获取文件
     * @param filterFilePath assets中的相对路径
     */
    public static File getCacheFileFromAssets(String filterFilePath) {
        File inFile = FileUtils.getAssetsCacheFile(filterFilePath);
        if (!inFile.exists()) {
            // Called only for its side effect of writing the cache copy. The returned bytes are
            // discarded, and the second exists check detects a failed copy.
            FileUtils.getBytesFromAssets(filterFilePath);
            if (!inFile.exists()) {
                // 复制失败
                return null;
            }
        }
        return inFile;
    }

    public static byte[] getBytesFromFile(File file) {
        InputStream is = null;
        byte[] data = null;

        try {
            is = new FileInputStream(file);
            data = new byte[is.available()];
            is.read(data);


        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return data;
    }

    public static byte[] getBytesFromAssets(String path) {
        try {
            File outfile = getAssetsCacheFile(path);
            // A cache hit never touches the assets, so an existing cache copy is returned even if
            // the packaged asset has changed.
            if (outfile.exists()) {
                FileInputStream inputStream = new FileInputStream(outfile);
                try {
                    byte[] data = new byte[inputStream.available()];
                    inputStream.read(data);
                    return data;
                } finally {
                    inputStream.close();
                }
            } else {
                InputStream is = APP.INSTANCE.getContext().getAssets().open(path);
                byte[] data;
                try {
                    data = toByteArray(is);
                } finally {
                    is.close();
                }

                // Creates the parent folders so that nested asset paths can be written.
                outfile.getParentFile().mkdirs();
                FileOutputStream fos = new FileOutputStream(outfile);
                try {
                    fos.write(data);
                } finally {
                    fos.close();
                }
                return data;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void extractAssets(String path) throws IOException {
        // Root of the asset mirror, shared with getAssetsCacheFile.
        File unzipedFilter = new File(APP.INSTANCE.getContext().getCacheDir(), "assets");
        if (!unzipedFilter.exists()) {
            unzipedFilter.mkdirs();
        }

        try {
            // Package内目录
            String packageSourceDir = path;
            String diskDir = path;
            // AssetManager.list returns the entries of a folder and an empty array for a plain
            // file. That result decides which branch runs below.
            String[] files = APP.INSTANCE.getContext().getAssets().list(packageSourceDir);
            if (files.length > 0) {
                // 如果Package内是文件夹
                File fff = new File(unzipedFilter, diskDir);
                // 创建根目录
                fff.mkdirs();
                // 如果目标目录文件已经全部复制完成,则跳过复制
                if (fff.list().length == files.length) {
                    return;
                }

                for (String fileName : files) {
                    // Recurses with the relative asset path, so the disk layout mirrors the asset
                    // layout exactly.
                    extractAssets(path + "/" + fileName);
                }
            } else {
                File outFile = new File(unzipedFilter, path);
                // Files that already exist are never overwritten.
                if (!outFile.exists()) {
                    InputStream is = APP.INSTANCE.getContext().getAssets().open(path);
                    // 如果Package内是文件
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(outFile);
                        byte[] bytes = new byte[4096];
                        int len;
                        while (-1 != (len = is.read(bytes))) {
                            fos.write(bytes, 0, len);
                        }
                        fos.close();
                        // Clearing fos marks success. The finally block then deletes the output
                        // only when copying failed, so no partial file stays behind.
                        fos = null;
                    } finally {
                        if (fos != null) {
                            closeQuietly(fos);
                            outFile.delete();
                        }
                        is.close();
                    }
                    Logger.d("CPFilterFile:" + outFile.getPath());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            Logger.e("CopyFilterFailed", e);
            // Rethrown after logging so that callers can tell the copy failed.
            throw e;
        }
    }

    public static void downloadZipFile(String url, String path) {
        HttpURLConnection conn = null;
        OutputStream outputStream = null;
        InputStream inputStream = null;

        try {
            URL resourceURL = new URL(url);
            // Wrapped by Firebase Performance so the request is recorded by its network
            // monitoring.
            conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(resourceURL.openConnection());
            conn.connect();

            inputStream = conn.getInputStream();

            File apkFile = new File(path);
            // The FileOutputStream below truncates the file anyway, so any existing content at the
            // path is replaced.
            apkFile.createNewFile();
            outputStream = new FileOutputStream(path);

            byte[] buffer = new byte[4096];
            int len = 0;

            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
        } catch (Exception e) {
            // Failures are only printed, and the caller gets no signal.
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Expands the archive into the directory that contains the archive itself. Returns true when
     * every entry was read without an I/O error.
     */
    public static boolean unpackZip(String unzipFile) {
        ZipInputStream zis = null;
        FileOutputStream fout = null;

        try {
            File zipFile = new File(unzipFile);
            String parentPath = zipFile.getParentFile().getPath();
            // The trailing separator makes the prefix check exact. For example, with parent
            // "/data/x", an entry that resolves to "/data/x2/f" does not match "/data/x/".
            String canonicalParent = new File(parentPath).getCanonicalPath() + File.separator;

            FileInputStream fis = new FileInputStream(unzipFile);
            zis = new ZipInputStream(new BufferedInputStream(fis));

            ZipEntry ze;

            byte[] buffer = new byte[1024];
            int count;

            while ((ze = zis.getNextEntry()) != null) {
                String filename = ze.getName();

                // 跳过会解压到目标目录之外的条目
                if (!new File(parentPath + "/" + filename).getCanonicalPath().startsWith(canonicalParent)) {
                    continue;
                }

                // Need to create directories if not exists, or
                // it will generate an Exception...
                if (ze.isDirectory()) {
                    File fmd = new File(parentPath + "/" + filename);
                    fmd.mkdirs();
                    continue;
                }

                // The entry's folder must already exist, typically from an earlier directory
                // entry. Otherwise FileNotFoundException ends the whole unpack with false.
                fout = new FileOutputStream(parentPath + "/" + filename);
                while ((count = zis.read(buffer)) != -1) {
                    fout.write(buffer, 0, count);
                }

                fout.close();
                zis.closeEntry();
            }
            zis.close();

        } catch (IOException e) {
            e.printStackTrace();
            closeQuietly(fout);
            closeQuietly(zis);
            return false;
        }
        return true;
    }


    /**
     * 删除文件或目录（目录递归删除）
     * @param file 要删除的文件或目录
     * @return 删除成功返回true，否则返回false
     */
    public static boolean deleteFile(File file) {
        // 路径为文件则直接删除
        if (file.isFile()) {
            return file.delete();
        }

        // 路径为目录则递归删除
        if (file.isDirectory()) {
            // listFiles returns null when the directory cannot be read.
            File[] files = file.listFiles();
            if (files == null || files.length == 0) {
                // 直接删除空目录
                return file.delete();
            }
            // The results for children are ignored. The final delete reports whether the directory
            // itself went away, and it fails if any child remained.
            for (File f : files) {
                // 递归调用删除该文件
                deleteFile(f);
            }

            // 删除当前空目录
            return file.delete();
        }

        // A path that does not exist returns false.
        return false;
    }

    public static String getConfigJsonStr(File jsonFile) {
        byte[] data = getBytesFromFile(jsonFile);
        if (data == null) {
            return null;
        } else {
            // Decodes with the platform default charset.
            return new String(data);
        }
    }

    public static void copyAssetFile(String src, String out) {
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;

        File file = new File(out);

        try {
            // An existing output file is kept as it is. Parent folders are not created here.
            if (!file.exists()) {
                inputStream = APP.INSTANCE.getContext().getAssets().open(src);
                fileOutputStream = new FileOutputStream(file);
                byte[] buffer = new byte[4096];
                int len = 0;
                while (-1 != (len = inputStream.read(buffer))) {
                    fileOutputStream.write(buffer, 0, len);
                }
                inputStream.close();
                fileOutputStream.close();

                Logger.d("copyAssetPath()-->>src:" + src + ", out:" + file.getPath());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            closeQuietly(inputStream);
            if (fileOutputStream != null) {
                closeQuietly(fileOutputStream);
                // Removes the partially written output after a failure.
                file.delete();
            }
        }
    }

    /**
     * Ignores null and only prints close errors, so cleanup paths never throw.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
