/*
 * A ThreadLocal whose per-thread initial value comes from a Supplier, created lazily on each
 * thread's first get().
 */
package com.milelin.st_media_stream.utils;

import java.util.function.Supplier;

public final class SupplierThreadLocal<T> extends ThreadLocal<T> {
    private final Supplier<? extends T> initialValueSupplier;

    public SupplierThreadLocal(Supplier<? extends T> supplier) {
        this.initialValueSupplier = supplier;
    }

    @Override
    protected T initialValue() {
        return initialValueSupplier.get();
    }
}
