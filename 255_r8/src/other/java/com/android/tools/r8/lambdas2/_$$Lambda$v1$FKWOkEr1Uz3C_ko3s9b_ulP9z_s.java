/*
 * A Predicate that passes one captured o0 reference and each tested o0 value to a static helper on
 * v1.
 */
package com.android.tools.r8.lambdas2;

import java.util.function.Predicate;

public final class _$$Lambda$v1$FKWOkEr1Uz3C_ko3s9b_ulP9z_s implements Predicate {
    public final o0 f$0;

    public _$$Lambda$v1$FKWOkEr1Uz3C_ko3s9b_ulP9z_s(o0 reference) {
        this.f$0 = reference;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object value) {
        // Testing a value that is not o0 throws ClassCastException here; the helper's answer is
        // returned unchanged.
        return v1._lambda$FKWOkEr1Uz3C_ko3s9b_ulP9z_s(this.f$0, (o0) value);
    }
}
