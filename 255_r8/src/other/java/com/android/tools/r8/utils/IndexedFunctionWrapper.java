/*
 * Lifts an IndexedConsumer into an IndexedFunction; the result of each apply is whatever
 * ParallelUtils.applyIndexed returns for it.
 */
package com.android.tools.r8.utils;

public final class IndexedFunctionWrapper implements IndexedFunction {
    public final IndexedConsumer f$0;

    public IndexedFunctionWrapper(IndexedConsumer indexedConsumer) {
        this.f$0 = indexedConsumer;
    }

    @Override // com.android.tools.r8.utils.IndexedFunction
    public final Object apply(Object obj, int i) {
        return ParallelUtils.applyIndexed(this.f$0, obj, i);
    }
}
