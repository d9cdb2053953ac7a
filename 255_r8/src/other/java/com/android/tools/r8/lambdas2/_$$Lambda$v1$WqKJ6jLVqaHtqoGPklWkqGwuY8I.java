/*
 * A Predicate that relates each tested v1 value to one captured v1 reference through a static
 * helper on v1.
 */
package com.android.tools.r8.lambdas2;

import java.util.function.Predicate;

public final class _$$Lambda$v1$WqKJ6jLVqaHtqoGPklWkqGwuY8I implements Predicate {
    public final v1 f$0;

    public _$$Lambda$v1$WqKJ6jLVqaHtqoGPklWkqGwuY8I(v1 reference) {
        this.f$0 = reference;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object value) {
        // The captured reference is passed first; a value of another type throws
        // ClassCastException at the cast.
        return v1._lambda$WqKJ6jLVqaHtqoGPklWkqGwuY8I(this.f$0, (v1) value);
    }
}
