/*
 * A Predicate that carries a j value and an M1 value and defers each test of an r0 candidate to a
 * static helper on j1.
 */
package com.android.tools.r8.lambdas2;

import com.android.tools.r8.graph.M1;

import java.util.function.Predicate;

public final class _$$Lambda$j1$O5Ru_fT_otausYUHlEdR_kq4MeM implements Predicate {
    public final com.android.tools.r8.graph.j f$0;
    public final M1 f$1;

    public _$$Lambda$j1$O5Ru_fT_otausYUHlEdR_kq4MeM(com.android.tools.r8.graph.j graphData, M1 graphItem) {
        this.f$0 = graphData;
        this.f$1 = graphItem;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object candidate) {
        // The candidate is cast to r0 before the call, so another type throws ClassCastException
        // instead of yielding false.
        return j1._lambda$O5Ru_fT_otausYUHlEdR_kq4MeM(this.f$0, this.f$1, (com.android.tools.r8.graph.r0) candidate);
    }
}
