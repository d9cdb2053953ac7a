/*
 * A Predicate that wraps another captured Predicate and tests v1 values by passing both to a
 * static helper on X.
 */
package com.android.tools.r8.lambdas2;

import java.util.function.Predicate;

public final class _$$Lambda$X$eNzGYCd2YTUYgJGRx3VS5N9rmwM implements Predicate {
    public final Predicate f$0;

    public _$$Lambda$X$eNzGYCd2YTUYgJGRx3VS5N9rmwM(Predicate predicate) {
        this.f$0 = predicate;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object value) {
        // The wrapped predicate is not called here directly; a non-v1 value throws
        // ClassCastException before the helper runs.
        return X._lambda$eNzGYCd2YTUYgJGRx3VS5N9rmwM(this.f$0, (v1) value);
    }
}
