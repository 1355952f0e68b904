/*
 * Unpacks a zip archive from disk into a target directory. It streams the entries one at a time
 * through a ZipInputStream and copies each file through one shared 8 KB buffer, creating
 * directories as needed. Before anything is written, each entry's resolved path is checked against
 * the canonical target directory.
 */
package net.syrodex.sdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor {

    /**
     * Extracts every entry below destDir, replacing existing files. An entry that would land
     * outside destDir, or any read or write error, stops the extraction and gives false.
     */
    public static boolean unzip(String zipPath, String destDir) {
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath))) {
            // The trailing separator stops a sibling such as /data/out2 from matching the prefix
            // /data/out. Canonical paths resolve ".." segments and links, so an entry like ../x
            // fails the check at 242.
            String base = new File(destDir).getCanonicalPath() + File.separator;
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File out = new File(destDir, entry.getName());
                if (!out.getCanonicalPath().startsWith(base)) {
                    Logger.error("zip entry outside target dir: " + entry.getName());
                    return false;
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                File parent = out.getParentFile();
                // Parents are created here even when no directory entry came first, since an
                // archive need not list its directories.
                if (parent != null && !parent.exists() && !parent.mkdirs()) {
                    throw new IOException("Failed to create directory " + parent);
                }
                try (OutputStream os = new FileOutputStream(out)) {
                    int n;
                    while ((n = zis.read(buffer)) > 0) {
                        os.write(buffer, 0, n);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            Logger.error("unzip failed: " + zipPath + " " + e.getMessage());
            return false;
        }
    }
}
