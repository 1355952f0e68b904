/*
 * Checks ApplicationStartupCoordinator's staging with a fake Stages that records each stage name
 * it runs. The fake reads the mainProcess and unlocked fields at call time, so a test can change
 * them between prepare calls and see which stages run then. Repeated prepare calls must not rerun
 * a stage already done.
 */
package com.lanvatec.milelin.ichat;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationStartupCoordinatorTest {
    /**
     * Run order of stages across all prepare calls in one test.
     */
    private final List<String> ran = new ArrayList<>();
    private boolean mainProcess = true;
    private boolean unlocked = false;

    private final ApplicationStartupCoordinator coordinator = new ApplicationStartupCoordinator(new ApplicationStartupCoordinator.Stages() {
        @Override public boolean isMainProcess(Application application) { return mainProcess; }
        @Override public boolean isUserUnlocked(Application application) { return unlocked; }
        @Override public void installBridge(Application application) { ran.add("bridge"); }
        @Override public void initializeMemory(Application application) { ran.add("memory"); }
        @Override public void prepareRenderer(Application application) { ran.add("renderer"); }
        @Override public void initializeFacebook(Application application) { ran.add("facebook"); }
        @Override public void registerPush(Application application) { ran.add("push"); }
        @Override public void replayPush(Application application) { ran.add("replay"); }
    });

    @Test
    public void runsEachStageOnceAndStorageStagesOnlyAfterUnlock() {
        Application app = RuntimeEnvironment.getApplication();
        coordinator.prepare(app);
        // While the user is locked only the bridge stage runs; the other stages wait for unlock.
        assertEquals(Collections.singletonList("bridge"), ran);

        unlocked = true;
        coordinator.prepare(app);
        // The third prepare adds nothing, so each stage appears once.
        coordinator.prepare(app);
        assertEquals(Arrays.asList("bridge", "memory", "renderer", "facebook", "push", "replay"), ran);
    }

    @Test
    public void skipsOtherProcesses() {
        mainProcess = false;
        unlocked = true;
        coordinator.prepare(RuntimeEnvironment.getApplication());
        // Outside the main process not even the bridge runs.
        assertEquals(Collections.emptyList(), ran);
        // A process named the package plus ":push" is not the main process.
        assertEquals(false, ApplicationStartupCoordinatorKt.isApplicationMainProcess("com.app", 35, () -> "com.app:push"));
    }
}
