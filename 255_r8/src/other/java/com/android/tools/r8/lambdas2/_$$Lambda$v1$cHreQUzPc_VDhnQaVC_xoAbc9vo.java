/*
 * A Predicate that passes one captured Z0 reference and each tested Z0 value to a static helper on
 * v1.
 */
package com.android.tools.r8.lambdas2;

import java.util.function.Predicate;

public final class _$$Lambda$v1$cHreQUzPc_VDhnQaVC_xoAbc9vo implements Predicate {
    public final Z0 f$0;

    public _$$Lambda$v1$cHreQUzPc_VDhnQaVC_xoAbc9vo(Z0 reference) {
        this.f$0 = reference;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object value) {
        // Values that are not Z0 throw ClassCastException before the helper runs; null values pass
        // the cast.
        return v1._lambda$cHreQUzPc_VDhnQaVC_xoAbc9vo(this.f$0, (Z0) value);
    }
}
