/*
 * A Predicate that holds an o instance and an int and tests each o value through a static helper
 * on o.
 */
package com.android.tools.r8.lambdas2;

import java.util.function.Predicate;

public final class _$$Lambda$o$N8OK8wUXFyxGwv7xK0koeO8xPVo implements Predicate {
    public final o f$0;
    public final int f$1;

    public _$$Lambda$o$N8OK8wUXFyxGwv7xK0koeO8xPVo(o owner, int index) {
        this.f$0 = owner;
        // The int is copied at construction, so changing the caller's variable afterwards does not
        // affect later tests.
        this.f$1 = index;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object value) {
        // A non-o value throws ClassCastException at the cast; the helper's answer is returned
        // unchanged.
        return o._lambda$N8OK8wUXFyxGwv7xK0koeO8xPVo(this.f$0, this.f$1, (o) value);
    }
}
