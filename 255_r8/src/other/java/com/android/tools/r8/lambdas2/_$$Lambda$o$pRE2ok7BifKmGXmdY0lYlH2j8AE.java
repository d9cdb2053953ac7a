/*
 * A Predicate that carries a j value and an i value and tests each o0 value through a static
 * helper on o.
 */
package com.android.tools.r8.lambdas2;

import java.util.function.Predicate;

public final class _$$Lambda$o$pRE2ok7BifKmGXmdY0lYlH2j8AE implements Predicate {
    public final com.android.tools.r8.graph.j f$0;
    public final com.android.tools.r8.v.a.i f$1;

    /**
     * Both values are stored once and passed unchanged to every test.
     */
    public _$$Lambda$o$pRE2ok7BifKmGXmdY0lYlH2j8AE(com.android.tools.r8.graph.j graphData, com.android.tools.r8.v.a.i settings) {
        this.f$0 = graphData;
        this.f$1 = settings;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object value) {
        // The value is cast to o0, so testing another type throws ClassCastException rather than
        // returning false.
        return o._lambda$pRE2ok7BifKmGXmdY0lYlH2j8AE(this.f$0, this.f$1, (o0) value);
    }
}
