/*
 * Predicate that tests each P value by calling method a of the captured v.a.r.k object and returns
 * that boolean unchanged.
 */
package com.android.tools.r8.dex;

import java.util.function.Predicate;

public final class _$$Lambda$vlnzW_jzMU8C5S44PgE7j6_bcJI implements Predicate {
    public final com.android.tools.r8.v.a.r.k f$0;

    public _$$Lambda$vlnzW_jzMU8C5S44PgE7j6_bcJI(com.android.tools.r8.v.a.r.k target) {
        this.f$0 = target;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        // A non-P argument throws ClassCastException before the test runs.
        return this.f$0.a((P) obj);
    }
}
