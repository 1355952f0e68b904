// Stand-in for AndroidX work's Worker (with ListenableWorker's Result): synchronous work run by the WorkManager stand-in.
package androidx.work;

import android.content.Context;

public abstract class Worker {
    private final Context appContext;
    private final WorkerParameters params;

    public Worker(Context appContext, WorkerParameters params) {
        this.appContext = appContext.getApplicationContext();
        this.params = params;
    }

    public abstract Result doWork();

    public final Context getApplicationContext() {
        return appContext;
    }

    public final int getRunAttemptCount() {
        return params.runAttemptCount;
    }

    /**
     * Unlike WorkManager's results, these define no equals, so one success() never equals another.
     */
    public abstract static class Result {
        Result() {}

        public static Result success() { return new Success(); }
        public static Result retry() { return new Retry(); }
        public static Result failure() { return new Failure(); }

        public static final class Success extends Result {}
        public static final class Retry extends Result {}
        public static final class Failure extends Result {}
    }
}
