/*
 * Offers a Runnable as a Supplier, where each get returns what TaskRunner.runAndGet gives for it.
 */
package com.android.tools.r8.utils;

import java.util.function.Supplier;

public final class RunnableSupplier implements Supplier {
    public final Runnable f$0;

    public RunnableSupplier(Runnable runnable) {
        this.f$0 = runnable;
    }

    @Override // java.util.function.Supplier
    public final Object get() {
        return TaskRunner.runAndGet(this.f$0);
    }
}
