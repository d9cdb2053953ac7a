/*
 * Packs a function, a value and an int index into a Callable so the work can be handed to an
 * executor and run later.
 */
package com.android.tools.r8.utils;

import java.util.concurrent.Callable;

public final class IndexedCallable implements Callable {
    public final IndexedFunction f$0;
    public final Object f$1;
    public final int f$2;

    public IndexedCallable(IndexedFunction indexedFunction, Object obj, int i) {
        this.f$0 = indexedFunction;
        this.f$1 = obj;
        this.f$2 = i;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        // call declares no checked exception, so only unchecked ones can leave it.
        return ParallelUtils.callIndexed(this.f$0, this.f$1, this.f$2);
    }
}
