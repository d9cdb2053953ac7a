/*
 * BiConsumer over (r0, List) pairs that forwards each pair, after three captured values (naming.I,
 * DataResourceConsumer and m0), to a static helper of b.
 */
package com.android.tools.r8.dex;

import com.android.tools.r8.DataResourceConsumer;
import com.android.tools.r8.graph.r0;
import com.android.tools.r8.utils.m0;

import java.util.List;
import java.util.function.BiConsumer;

public final class _$$Lambda$b$vOOnw5cbcZ3izZRvPLQ8rGxfmg4 implements BiConsumer {
    public final com.android.tools.r8.naming.I f$0;
    public final DataResourceConsumer f$1;
    public final m0 f$2;

    public _$$Lambda$b$vOOnw5cbcZ3izZRvPLQ8rGxfmg4(com.android.tools.r8.naming.I i, DataResourceConsumer dataResourceConsumer, m0 timing) {
        this.f$0 = i;
        this.f$1 = dataResourceConsumer;
        this.f$2 = timing;
    }

    @Override // java.util.function.BiConsumer
    public final void accept(Object obj, Object obj2) {
        // The first argument is cast to r0 and the second to List, in BiConsumer order, and a
        // mismatched type throws ClassCastException.
        b._lambda$vOOnw5cbcZ3izZRvPLQ8rGxfmg4(this.f$0, this.f$1, this.f$2, (r0) obj, (List) obj2);
    }
}
