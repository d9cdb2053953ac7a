/*
 * A Predicate over r0 candidates that keeps a j value and an M1 value and asks a second static
 * helper on f0 for each answer.
 */
package com.android.tools.r8.lambdas2;

import com.android.tools.r8.graph.M1;

import java.util.function.Predicate;

public final class _$$Lambda$f0$8DyPRtLlOW63ZP7fxcHBfKWWNxg implements Predicate {
    public final com.android.tools.r8.graph.j f$0;
    public final M1 f$1;

    public _$$Lambda$f0$8DyPRtLlOW63ZP7fxcHBfKWWNxg(com.android.tools.r8.graph.j graphData, M1 graphItem) {
        this.f$0 = graphData;
        this.f$1 = graphItem;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object candidate) {
        // Argument order is j, M1, then the candidate; only the cast can fail here, with
        // ClassCastException for a non-r0 candidate.
        return f0._lambda$8DyPRtLlOW63ZP7fxcHBfKWWNxg(this.f$0, this.f$1, (com.android.tools.r8.graph.r0) candidate);
    }
}
