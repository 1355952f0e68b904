package com.lanvatec.milelin.ichat;

import java.lang.reflect.Field;

/**
 * Robolectric runs the tests in one JVM with a new Application each, while the app keeps
 * per-process state (started stages, the renderer decision, the memory monitor) in singletons
 * bound to the first Application. A test that relies on that state starts a new "process" first.
 */
final class AppProcess {
    private AppProcess() {}

    static void restart() throws ReflectiveOperationException {
        Object coordinator = field(ApplicationStartup.class, "coordinator").get(null);
        field(ApplicationStartupCoordinator.class, "bridgeInstalled").setBoolean(coordinator, false);
        field(ApplicationStartupCoordinator.class, "unlockedStagesDone").setBoolean(coordinator, false);
        forgetRendererDecision();
        field(RoomMemoryMonitor.class, "initialized").setBoolean(null, false);
    }

    /** The renderer decision is made once per process. */
    static void forgetRendererDecision() throws ReflectiveOperationException {
        field(RendererBootstrap.class, "processDecision").set(null, null);
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
