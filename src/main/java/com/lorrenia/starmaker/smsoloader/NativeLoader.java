/*
 * Loads a native library by name with System.loadLibrary, and if that throws anything, loads it
 * again through ReLinker, which also loads its dependencies recursively and is given App.INSTANCE
 * as the Context.
 */
package com.lorrenia.starmaker.smsoloader;

import com.getkeepsafe.relinker.ReLinker;

/**
 * <p>
 * 加载 so，System.loadLibrary 失败时改用 ReLinker 加载
 */
public class NativeLoader {

    private static boolean inited = false;

    public static void loadLibrary(String libName) {
        try {
            System.loadLibrary(libName);
        } catch (Throwable e) {
            loadLibraryInternal(libName);
        }
    }

    public static void loadLibraryInternal(String libName) {
        if (!inited) {
            inited = true;
        }
        ReLinker.recursively().loadLibrary(App.INSTANCE, libName);
    }
}
