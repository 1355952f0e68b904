// Stand-in for libpag's PAGFile (plain: the file is not decoded): a composition loaded from a readable .pag file.
package org.libpag;

import java.io.File;

public class PAGFile extends PAGComposition {
    private final String path;

    private PAGFile(String path) {
        super(new File(path).getName());
        this.path = path;
    }

    /** Null when the file cannot be read, as libpag answers. */
    public static PAGFile Load(String path) {
        return path != null && new File(path).canRead() ? new PAGFile(path) : null;
    }

    public String path() {
        return path;
    }
}
