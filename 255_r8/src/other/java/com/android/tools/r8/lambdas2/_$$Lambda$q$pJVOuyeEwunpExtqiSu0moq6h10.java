/*
 * A Predicate that passes one captured o reference and each tested o value to a second static
 * helper on q.
 */
package com.android.tools.r8.lambdas2;

import java.util.function.Predicate;

public final class _$$Lambda$q$pJVOuyeEwunpExtqiSu0moq6h10 implements Predicate {
    public final o f$0;

    public _$$Lambda$q$pJVOuyeEwunpExtqiSu0moq6h10(o reference) {
        this.f$0 = reference;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object value) {
        // A non-o value throws ClassCastException at the cast instead of returning false.
        return q._lambda$pJVOuyeEwunpExtqiSu0moq6h10(this.f$0, (o) value);
    }
}
