/*
 * A Predicate over r0 candidates that carries a j value and an M1 value and delegates the decision
 * to a second static helper on S0.
 */
package com.android.tools.r8.lambdas2;

import com.android.tools.r8.graph.M1;

import java.util.function.Predicate;

public final class _$$Lambda$S0$pO08jWHYybgZgl34zJvY_ymy3PU implements Predicate {
    public final com.android.tools.r8.graph.j f$0;
    public final M1 f$1;

    public _$$Lambda$S0$pO08jWHYybgZgl34zJvY_ymy3PU(com.android.tools.r8.graph.j graphData, M1 graphItem) {
        this.f$0 = graphData;
        this.f$1 = graphItem;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object candidate) {
        // Argument order is j, M1, then the candidate; a non-r0 candidate throws
        // ClassCastException before the helper runs.
        return S0._lambda$pO08jWHYybgZgl34zJvY_ymy3PU(this.f$0, this.f$1, (com.android.tools.r8.graph.r0) candidate);
    }
}
