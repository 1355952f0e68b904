/*
 * Opens an APK as a zip archive and lazily parses its binary AndroidManifest.xml, resolving
 * resource references through the resources.arsc table under a chosen locale. Nothing is parsed on
 * open. getApkManifest calls getManifestData, which reaches parseManifest. There, readEntry loads
 * the resource table if needed and streams the manifest through a composite visitor that builds
 * the XML text and the ManifestMeta in one pass. Results stay cached in fields for later calls.
 * close drops the resource table and closes the archive.
 */
package com.netease.htprotect.apk;

import com.netease.htprotect.apk.exception.ApkParseException;
import com.netease.htprotect.apk.meta.ApkManifest;
import com.netease.htprotect.apk.meta.ManifestMeta;
import com.netease.htprotect.apk.parser.BinaryXmlParser;
import com.netease.htprotect.apk.parser.CompositeXmlVisitor;
import com.netease.htprotect.apk.parser.ManifestMetaTranslator;
import com.netease.htprotect.apk.parser.ResourceTableParser;
import com.netease.htprotect.apk.parser.XmlStreamVisitor;
import com.netease.htprotect.apk.parser.XmlTranslator;
import com.netease.htprotect.apk.struct.resource.ResourceTable;
import com.netease.htprotect.apk.utils.StreamUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ApkReader implements Closeable {

    /**
     * Starts as Locale.CHINA and is handed to the binary XML parser to pick among localized
     * resource values.
     */
    private static final Locale DEFAULT_LOCALE = Locale.CHINA;
    private final ZipFile zipFile;
    private ResourceTable resourceTable;
    /**
     * Locales found in resources.arsc; null until parseResources runs, and empty when the archive
     * has no resource table.
     */
    private Set locales;
    private Locale locale = DEFAULT_LOCALE;

    private String manifestXml;
    private ManifestMeta manifestData;
    private ApkManifest manifest;

    /**
     * The IOException is wrapped in the unchecked ApkException with the absolute path, so callers
     * of open need no checked handling.
     */
    private ApkReader(File apkFile) throws ApkException {
        try {
            this.zipFile = new ZipFile(apkFile);
        } catch (IOException e) {
            throw new ApkException(
                    String.format("Invalid APK: %s", apkFile.getAbsolutePath()), e);
        }
    }

    public static ApkReader open(String apkPath) {
        return new ApkReader(new File(apkPath));
    }

    /**
     * A missing entry returns without calling the visitor; parseManifest then detects the absence
     * through the translator result. The resource table is loaded before the parser is built
     * because the parser takes it as a constructor argument. The whole entry is read into memory.
     */
    private void readEntry(String path, XmlStreamVisitor streamVisitor) throws IOException {
        ZipEntry entry = zipFile.getEntry(path);
        if (entry == null) {
            return;
        }

        if (resourceTable == null) {
            parseResources();
        }
        ByteBuffer bb = ByteBuffer.wrap(StreamUtils.toByteArray(zipFile.getInputStream(entry)));
        BinaryXmlParser parser = new BinaryXmlParser(bb, resourceTable);
        parser.setLocale(locale);
        parser.setXmlStreamVisitor(streamVisitor);
        parser.parse();
    }

    private void setLocale(Locale locale) {
        // The comparison also handles null on either side; a change such as CHINA to US clears the
        // cached manifest fields so the next getManifestData re-parses under the new locale.
        if (this.locale == null ? locale != null : !this.locale.equals(locale)) {
            this.locale = locale;
            // Reset cached content
            this.manifestXml = null;
            this.manifestData = null;
        }
    }

    private void ensureManifest() throws IOException {
        // A null manifestXml marks the manifest as not yet parsed.
        if (this.manifestXml == null) {
            parseManifest();
        }
    }

    private Set getResourceLocales() throws IOException {
        if (locales == null) {
            parseResources();
        }
        return locales;
    }

    private void parseManifest() throws IOException {
        XmlTranslator xmlTransformer = new XmlTranslator();
        ManifestMetaTranslator manifestHandler = new ManifestMetaTranslator();
        readEntry(
                "AndroidManifest.xml",
                new CompositeXmlVisitor(xmlTransformer, manifestHandler));
        this.manifestXml = xmlTransformer.getXml();
        // If the translator produced no XML, parsing fails and manifestData remains null.
        if (manifestXml == null) {
            throw new ApkParseException("manifest xml not exists");
        }
        this.manifestData = manifestHandler.getManifestMeta();
    }

    /**
     * A missing resources.arsc still leaves an empty table and an empty locale set, so readEntry
     * finds a non-null table and does not try again.
     */
    private void parseResources() throws IOException {
        // Read the Android binary resource table
        ZipEntry resourceTableEntry = zipFile.getEntry("resources.arsc");
        Set locales;
        if (resourceTableEntry == null) {
            this.resourceTable = new ResourceTable();
            locales = Collections.emptySet();
        } else {
            this.resourceTable = new ResourceTable();
            // These empty defaults stay in place if the parser throws, so a failed parse is not
            // retried by readEntry.
            this.locales = Collections.emptySet();
            ByteBuffer bb = ByteBuffer.wrap(StreamUtils.toByteArray(zipFile.getInputStream(resourceTableEntry)));
            ResourceTableParser resourceTableParser = new ResourceTableParser(bb);
            resourceTableParser.parse();
            this.resourceTable = resourceTableParser.getResourceTable();
            locales = resourceTableParser.getLocales();
        }
        this.locales = locales;
    }

    private Locale getLocale() {
        return locale;
    }

    /**
     * Get the parsed AndroidManifest.xml.
     *
     * @return current APK's AndroidManifest.xml
     */
    public final ApkManifest getApkManifest() throws IOException, ParseException {
        // Arguments are evaluated left to right, so getManifestData fills manifestXml before it is
        // read here; the combined object is built only once.
        if (this.manifest == null) {
            this.manifest = new ApkManifest(getManifestData(), manifestXml);
        }
        return this.manifest;
    }

    /**
     * Get the parsed binary data from AndroidManifest.xml.
     *
     * @return current APK's AndroidManifest.xml
     */
    public final ManifestMeta getManifestData() throws IOException {
        if (manifestData == null) {
            ensureManifest();
        }
        return manifestData;
    }

    @Override
    public final void close() {
        // Failures while closing the zip are ignored. Already cached manifest objects can still be
        // returned afterwards, but any new parse would need the closed archive.
        resourceTable = null;
        try {
            zipFile.close();
        } catch (Exception ignore) {
        }
    }

    /**
     * Unchecked, so opening an unreadable file surfaces as a runtime exception.
     */
    public static final class ApkException extends RuntimeException {
        public ApkException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
