// Stand-in for AndroidX work's WorkerParameters: the run attempt handed to a Worker.
package androidx.work;

public final class WorkerParameters {
    final int runAttemptCount;

    WorkerParameters(int runAttemptCount) {
        this.runAttemptCount = runAttemptCount;
    }
}
