// Stand-in for Firebase common's StartupTime: the wall-clock time the process started up.
package com.google.firebase;

public final class StartupTime {
    private final long epochMillis;

    public StartupTime(long epochMillis) {
        this.epochMillis = epochMillis;
    }

    public long getEpochMillis() {
        return epochMillis;
    }
}
