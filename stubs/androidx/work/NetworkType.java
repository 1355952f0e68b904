// Stand-in for AndroidX work's NetworkType.
package androidx.work;

public enum NetworkType {
    CONNECTED
}
