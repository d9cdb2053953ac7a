/*
 * A Predicate carrying a j value and an M1 value that tests r0 candidates through a static helper
 * on f0.
 */
package com.android.tools.r8.lambdas2;

import com.android.tools.r8.graph.M1;

import java.util.function.Predicate;

public final class _$$Lambda$f0$6aTvglnYRbBHaw6jVJ6W9mboSt8 implements Predicate {
    public final com.android.tools.r8.graph.j f$0;
    public final M1 f$1;

    public _$$Lambda$f0$6aTvglnYRbBHaw6jVJ6W9mboSt8(com.android.tools.r8.graph.j graphData, M1 graphItem) {
        this.f$0 = graphData;
        this.f$1 = graphItem;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object candidate) {
        // The candidate is cast to r0 first, so other types throw ClassCastException rather than
        // return false; the helper's boolean is returned as is.
        return f0._lambda$6aTvglnYRbBHaw6jVJ6W9mboSt8(this.f$0, this.f$1, (com.android.tools.r8.graph.r0) candidate);
    }
}
