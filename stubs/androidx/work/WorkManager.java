// Stand-in for AndroidX work's WorkManager: runs enqueued work for real on one background thread, one chain per unique name, retrying with backoff.
package androidx.work;

import android.content.Context;
import androidx.lifecycle.LiveData;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class WorkManager {
    private static final long MAX_BACKOFF_MILLIS = TimeUnit.HOURS.toMillis(5);
    private static WorkManager instance;

    private final Context context;
    private final Map<String, ArrayDeque<OneTimeWorkRequest>> chains = new HashMap<>();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "WorkManager");
        thread.setDaemon(true);
        return thread;
    });

    private WorkManager(Context context) {
        this.context = context;
    }

    public static synchronized WorkManager getInstance(Context context) {
        Context application = context.getApplicationContext();
        // A different application context replaces the instance and stops the old one's thread,
        // unlike WorkManager, whose single instance serves every call.
        if (instance == null || instance.context != application) {
            if (instance != null) instance.executor.shutdownNow();
            instance = new WorkManager(application);
        }
        return instance;
    }

    /** APPEND_OR_REPLACE: the request runs after the work already pending under this name, or at once when none is. */
    public Operation enqueueUniqueWork(String uniqueWorkName, ExistingWorkPolicy policy, OneTimeWorkRequest request) {
        synchronized (chains) {
            ArrayDeque<OneTimeWorkRequest> chain = chains.computeIfAbsent(uniqueWorkName, name -> new ArrayDeque<>());
            chain.addLast(request);
            if (chain.size() == 1) submit(uniqueWorkName, request, 0, 0L);
        }
        LiveData<Operation.State> state = new LiveData<Operation.State>(new Operation.State.SUCCESS()) {};
        return () -> state;
    }

    private void submit(String name, OneTimeWorkRequest request, int attempt, long delayMillis) {
        executor.schedule(() -> run(name, request, attempt), delayMillis, TimeUnit.MILLISECONDS);
    }

    private void run(String name, OneTimeWorkRequest request, int attempt) {
        Worker.Result result;
        try {
            result = request.workerClass
                    .getDeclaredConstructor(Context.class, WorkerParameters.class)
                    .newInstance(context, new WorkerParameters(attempt))
                    .doWork();
        } catch (Throwable error) {
            result = Worker.Result.failure();
        }
        synchronized (chains) {
            ArrayDeque<OneTimeWorkRequest> chain = chains.get(name);
            if (result instanceof Worker.Result.Retry) {
                long backoff = request.workSpec.backoffDelayDuration << Math.min(attempt, 20);
                submit(name, request, attempt + 1, Math.min(backoff, MAX_BACKOFF_MILLIS));
                return;
            }
            // A failed request is dropped and the next one in the chain still runs, unlike
            // WorkManager, where work appended behind a failed request fails with it.
            chain.pollFirst();
            if (!chain.isEmpty()) submit(name, chain.peekFirst(), 0, 0L);
        }
    }
}
