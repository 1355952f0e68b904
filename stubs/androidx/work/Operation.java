// Stand-in for AndroidX work's Operation: the state of an enqueue.
package androidx.work;

import androidx.lifecycle.LiveData;

public interface Operation {
    LiveData<State> getState();

    /**
     * There is no IN_PROGRESS state here, unlike WorkManager's Operation.State.
     */
    abstract class State {
        State() {}

        public static final class SUCCESS extends State {}

        public static final class FAILURE extends State {
            private final Throwable throwable;

            public FAILURE(Throwable throwable) {
                this.throwable = throwable;
            }

            public Throwable getThrowable() {
                return throwable;
            }
        }
    }
}
