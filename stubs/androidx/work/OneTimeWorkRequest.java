// Stand-in for AndroidX work's OneTimeWorkRequest (with WorkRequest's WorkSpec).
package androidx.work;

import java.util.concurrent.TimeUnit;

public final class OneTimeWorkRequest {
    final Class<? extends Worker> workerClass;
    final WorkSpec workSpec;

    private OneTimeWorkRequest(Class<? extends Worker> workerClass, WorkSpec workSpec) {
        this.workerClass = workerClass;
        this.workSpec = workSpec;
    }

    public WorkSpec getWorkSpec() {
        return workSpec;
    }

    public static final class WorkSpec {
        public Constraints constraints;
        public BackoffPolicy backoffPolicy = BackoffPolicy.EXPONENTIAL;
        public long backoffDelayDuration = 30_000L;
        public boolean expedited;
        public OutOfQuotaPolicy outOfQuotaPolicy;
    }

    public static final class Builder {
        private final Class<? extends Worker> workerClass;
        private final WorkSpec workSpec = new WorkSpec();

        public Builder(Class<? extends Worker> workerClass) {
            this.workerClass = workerClass;
        }

        public Builder setConstraints(Constraints constraints) {
            workSpec.constraints = constraints;
            return this;
        }

        public Builder setBackoffCriteria(BackoffPolicy policy, long delay, TimeUnit unit) {
            workSpec.backoffPolicy = policy;
            // The delay is stored exactly as given, whereas WorkManager clamps the backoff delay
            // to between 10 seconds and 5 hours.
            workSpec.backoffDelayDuration = unit.toMillis(delay);
            return this;
        }

        public Builder setExpedited(OutOfQuotaPolicy policy) {
            workSpec.expedited = true;
            workSpec.outOfQuotaPolicy = policy;
            return this;
        }

        public OneTimeWorkRequest build() {
            return new OneTimeWorkRequest(workerClass, workSpec);
        }
    }
}
