// Stand-in for Play Age Signals' AgeSignalsManagerFactory: there is no Play Store here, so the check succeeds with no signal for the user (every field unset).
package com.google.android.play.agesignals;

import android.content.Context;

import com.google.android.gms.tasks.Tasks;

public final class AgeSignalsManagerFactory {
    private AgeSignalsManagerFactory() { }

    public static AgeSignalsManager create(Context context) {
        return request -> Tasks.forResult(AgeSignalsResult.builder().build());
    }
}
