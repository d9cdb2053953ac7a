/*
 * Adapts ParallelUtils.acceptIndexed to IndexedConsumer, calling it with the stored
 * ResultConsumer, the value and its index.
 */
package com.android.tools.r8.utils;

public final class IndexedConsumerWrapper implements IndexedConsumer {
    public final ResultConsumer f$0;

    public IndexedConsumerWrapper(ResultConsumer resultConsumer) {
        this.f$0 = resultConsumer;
    }

    @Override // com.android.tools.r8.utils.IndexedConsumer
    public final void accept(Object obj, int i) {
        ParallelUtils.acceptIndexed(this.f$0, obj, i);
    }
}
