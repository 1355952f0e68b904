// Stand-in for AndroidX work's ExistingWorkPolicy.
package androidx.work;

public enum ExistingWorkPolicy {
    /** Appends to the unique chain, or starts a new chain when none is pending. */
    APPEND_OR_REPLACE
}
