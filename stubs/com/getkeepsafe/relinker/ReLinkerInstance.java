// Stand-in for ReLinker (com.getkeepsafe.relinker, served only as an AAR): loads a native library from the app's library folders.
package com.getkeepsafe.relinker;

import android.content.Context;

import java.io.File;

public class ReLinkerInstance {

    ReLinkerInstance() {
    }

    /**
     * Loads lib&lt;name&gt;.so from the app's native library folder or from its private "lib"
     * folder, where an earlier extraction put it.
     *
     * @throws UnsatisfiedLinkError when there is no context, the file is in neither folder, or it
     *                              doesn't load
     */
    public void loadLibrary(Context context, String library) {
        if (context == null) {
            throw new UnsatisfiedLinkError("ReLinker: no context to find " + library);
        }
        String fileName = System.mapLibraryName(library);
        String nativeDir = context.getApplicationInfo().nativeLibraryDir;
        File[] candidates = {
                nativeDir == null ? null : new File(nativeDir, fileName),
                new File(context.getDir("lib", Context.MODE_PRIVATE), fileName)
        };
        for (File file : candidates) {
            if (file != null && file.isFile()) {
                System.load(file.getAbsolutePath());
                return;
            }
        }
        throw new UnsatisfiedLinkError("ReLinker: " + fileName + " not found");
    }
}
