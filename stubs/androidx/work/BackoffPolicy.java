// Stand-in for AndroidX work's BackoffPolicy.
package androidx.work;

public enum BackoffPolicy {
    EXPONENTIAL
}
