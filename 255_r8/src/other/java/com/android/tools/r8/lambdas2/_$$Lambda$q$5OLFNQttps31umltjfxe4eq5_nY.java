/*
 * A Predicate that passes one captured o0 reference and each tested o0 value to a static helper on
 * q.
 */
package com.android.tools.r8.lambdas2;

import java.util.function.Predicate;

public final class _$$Lambda$q$5OLFNQttps31umltjfxe4eq5_nY implements Predicate {
    public final o0 f$0;

    public _$$Lambda$q$5OLFNQttps31umltjfxe4eq5_nY(o0 reference) {
        this.f$0 = reference;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object value) {
        // The captured reference comes first and the tested value second; a non-o0 value throws
        // ClassCastException here.
        return q._lambda$5OLFNQttps31umltjfxe4eq5_nY(this.f$0, (o0) value);
    }
}
