/*
 * A Predicate that holds a j value and an M1 value and tests r0 candidates through a second static
 * helper on k1.
 */
package com.android.tools.r8.lambdas2;

import com.android.tools.r8.graph.M1;

import java.util.function.Predicate;

public final class _$$Lambda$k1$eTN1626Wwz2j6qQID2FghpV_kaE implements Predicate {
    public final com.android.tools.r8.graph.j f$0;
    public final M1 f$1;

    public _$$Lambda$k1$eTN1626Wwz2j6qQID2FghpV_kaE(com.android.tools.r8.graph.j graphData, M1 graphItem) {
        this.f$0 = graphData;
        this.f$1 = graphItem;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object candidate) {
        // Argument order is j, M1, then the candidate; a non-r0 candidate throws
        // ClassCastException before the helper runs.
        return k1._lambda$eTN1626Wwz2j6qQID2FghpV_kaE(this.f$0, this.f$1, (com.android.tools.r8.graph.r0) candidate);
    }
}
