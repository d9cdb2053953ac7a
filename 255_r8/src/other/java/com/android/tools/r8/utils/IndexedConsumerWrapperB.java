/*
 * Adapts ParallelUtils.acceptIndexedB to IndexedConsumer, calling it with the stored
 * ResultConsumer, the value and its index.
 */
package com.android.tools.r8.utils;

public final class IndexedConsumerWrapperB implements IndexedConsumer {
    public final ResultConsumer f$0;

    public IndexedConsumerWrapperB(ResultConsumer resultConsumer) {
        this.f$0 = resultConsumer;
    }

    @Override // com.android.tools.r8.utils.IndexedConsumer
    public final void accept(Object obj, int i) {
        ParallelUtils.acceptIndexedB(this.f$0, obj, i);
    }
}
