/*
 * Exposes any Iterable as a ForEachable by passing the consumer straight to the iterable's own
 * forEach.
 */
package com.android.tools.r8.utils;

import java.util.function.Consumer;

public final class ForEachIterable implements ForEachable {
    public final Iterable f$0;

    public ForEachIterable(Iterable iterable) {
        this.f$0 = iterable;
    }

    @Override // com.android.tools.r8.utils.ForEachable
    public final void forEach(Consumer consumer) {
        // Visiting order and null handling are those of the stored iterable's forEach.
        this.f$0.forEach(consumer);
    }
}
