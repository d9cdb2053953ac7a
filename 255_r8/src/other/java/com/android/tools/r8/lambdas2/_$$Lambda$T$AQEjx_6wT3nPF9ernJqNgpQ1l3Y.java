/*
 * A Predicate holding a j value and an M1 value that tests r0 candidates by calling a static
 * helper on T.
 */
package com.android.tools.r8.lambdas2;

import com.android.tools.r8.graph.M1;

import java.util.function.Predicate;

public final class _$$Lambda$T$AQEjx_6wT3nPF9ernJqNgpQ1l3Y implements Predicate {
    public final com.android.tools.r8.graph.j f$0;
    public final M1 f$1;

    public _$$Lambda$T$AQEjx_6wT3nPF9ernJqNgpQ1l3Y(com.android.tools.r8.graph.j graphData, M1 graphItem) {
        this.f$0 = graphData;
        this.f$1 = graphItem;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object candidate) {
        // The helper's result is returned directly; the cast to r0 throws for any other type,
        // while null reaches the helper unchanged.
        return T._lambda$AQEjx_6wT3nPF9ernJqNgpQ1l3Y(this.f$0, this.f$1, (com.android.tools.r8.graph.r0) candidate);
    }
}
