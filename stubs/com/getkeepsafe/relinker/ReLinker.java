// Stand-in for ReLinker (com.getkeepsafe.relinker, served only as an AAR): entry point of the library loader.
package com.getkeepsafe.relinker;

public final class ReLinker {
    private ReLinker() {
    }

    /**
     * A loader that also loads the libraries that the library depends on.
     */
    public static ReLinkerInstance recursively() {
        return new ReLinkerInstance();
    }
}
