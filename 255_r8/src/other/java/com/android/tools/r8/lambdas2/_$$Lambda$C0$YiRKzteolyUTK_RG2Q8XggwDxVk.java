/*
 * A Predicate that fixes two values at construction and hands each test to a static helper on C0.
 */
package com.android.tools.r8.lambdas2;

import com.android.tools.r8.graph.M1;

import java.util.function.Predicate;

public final class _$$Lambda$C0$YiRKzteolyUTK_RG2Q8XggwDxVk implements Predicate {
    public final com.android.tools.r8.shaking.f f$0;
    public final M1 f$1;

    /**
     * Both captured values are stored in the order the helper expects them, ahead of the
     * candidate.
     */
    public _$$Lambda$C0$YiRKzteolyUTK_RG2Q8XggwDxVk(com.android.tools.r8.shaking.f shakingData, M1 graphItem) {
        this.f$0 = shakingData;
        this.f$1 = graphItem;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object candidate) {
        // The candidate is cast to r0 before the call, so testing any other type throws
        // ClassCastException instead of returning false; the helper's answer is returned as is.
        return C0._lambda$YiRKzteolyUTK_RG2Q8XggwDxVk(this.f$0, this.f$1, (com.android.tools.r8.graph.r0) candidate);
    }
}
