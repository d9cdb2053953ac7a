/*
 * Lifts an EntryMapper into an IndexedFunction by forwarding each value and index to
 * ParallelUtils.mapIndexed.
 */
package com.android.tools.r8.utils;

public final class IndexedMapperFunction implements IndexedFunction {
    public final EntryMapper f$0;

    public IndexedMapperFunction(EntryMapper entryMapper) {
        this.f$0 = entryMapper;
    }

    @Override // com.android.tools.r8.utils.IndexedFunction
    public final Object apply(Object obj, int i) {
        return ParallelUtils.mapIndexed(this.f$0, obj, i);
    }
}
