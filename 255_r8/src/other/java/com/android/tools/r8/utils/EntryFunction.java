/*
 * Presents ParallelUtils.mapEntry as an EntryMapper, pairing the stored ResultFolder with each
 * applied Map.Entry.
 */
package com.android.tools.r8.utils;

import java.util.Map;

public final class EntryFunction implements EntryMapper {
    public final ResultFolder f$0;

    public EntryFunction(ResultFolder resultFolder) {
        this.f$0 = resultFolder;
    }

    @Override // com.android.tools.r8.utils.EntryMapper
    public final Object apply(Object obj) {
        return ParallelUtils.mapEntry(this.f$0, (Map.Entry) obj);
    }
}
