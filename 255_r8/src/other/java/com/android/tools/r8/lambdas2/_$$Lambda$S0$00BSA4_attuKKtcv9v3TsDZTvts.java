/*
 * A Predicate that pairs a j value and an M1 value, both fixed at construction, with each
 * candidate and lets a static helper on S0 decide.
 */
package com.android.tools.r8.lambdas2;

import com.android.tools.r8.graph.M1;

import java.util.function.Predicate;

public final class _$$Lambda$S0$00BSA4_attuKKtcv9v3TsDZTvts implements Predicate {
    public final com.android.tools.r8.graph.j f$0;
    public final M1 f$1;

    public _$$Lambda$S0$00BSA4_attuKKtcv9v3TsDZTvts(com.android.tools.r8.graph.j graphData, M1 graphItem) {
        this.f$0 = graphData;
        this.f$1 = graphItem;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object candidate) {
        // The candidate is cast to r0 first, so testing an object of another type throws
        // ClassCastException rather than yielding false; null passes the cast.
        return S0._lambda$00BSA4_attuKKtcv9v3TsDZTvts(this.f$0, this.f$1, (com.android.tools.r8.graph.r0) candidate);
    }
}
