/*
 * A Predicate that carries a j value and an i value and judges each o value through a static
 * helper on X.
 */
package com.android.tools.r8.lambdas2;

import java.util.function.Predicate;

public final class _$$Lambda$X$ZDGdfgQUDjLTSl7afy98nrEVvnw implements Predicate {
    public final com.android.tools.r8.graph.j f$0;
    public final com.android.tools.r8.v.a.i f$1;

    /**
     * Both captured values are kept for the life of the predicate, so every test sees the same
     * pair.
     */
    public _$$Lambda$X$ZDGdfgQUDjLTSl7afy98nrEVvnw(com.android.tools.r8.graph.j graphData, com.android.tools.r8.v.a.i settings) {
        this.f$0 = graphData;
        this.f$1 = settings;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object value) {
        // The value is cast to o, so testing another type throws ClassCastException instead of
        // returning false; the helper's answer is returned unchanged.
        return X._lambda$ZDGdfgQUDjLTSl7afy98nrEVvnw(this.f$0, this.f$1, (o) value);
    }
}
