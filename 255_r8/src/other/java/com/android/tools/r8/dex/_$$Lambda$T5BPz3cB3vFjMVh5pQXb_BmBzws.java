/*
 * Consumer that appends each item, cast to graph.J, to the tail of the captured Queue.
 */
package com.android.tools.r8.dex;

import java.util.Queue;
import java.util.function.Consumer;

public final class _$$Lambda$T5BPz3cB3vFjMVh5pQXb_BmBzws implements Consumer {
    public final Queue f$0;

    public _$$Lambda$T5BPz3cB3vFjMVh5pQXb_BmBzws(Queue queue) {
        this.f$0 = queue;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // Queue.add throws IllegalStateException when a capacity-bounded queue is full, and the
        // cast rejects items that are not J.
        this.f$0.add((com.android.tools.r8.graph.J) obj);
    }
}
