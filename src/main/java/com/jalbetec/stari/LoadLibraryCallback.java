package com.jalbetec.stari;

/**
 * Result of loading and initializing the Stari library.
 */
public interface LoadLibraryCallback {
    void onLoadLibrary(boolean success, String errMsg);
}
