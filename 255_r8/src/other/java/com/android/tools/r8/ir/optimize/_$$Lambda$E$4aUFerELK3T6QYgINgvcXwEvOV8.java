/*
 * Predicate whose test casts its argument to E and returns the result of a static helper on E,
 * called with that element and the s.a value fixed when the predicate was built, so every element
 * is judged against the same value.
 */
package com.android.tools.r8.ir.optimize;

import java.util.function.Predicate;

public final class _$$Lambda$E$4aUFerELK3T6QYgINgvcXwEvOV8 implements Predicate {
    public final com.android.tools.r8.s.a.a.a.s.a f$0;
    
    public _$$Lambda$E$4aUFerELK3T6QYgINgvcXwEvOV8(final com.android.tools.r8.s.a.a.a.s.a arg) {
        this.f$0 = arg;
    }
    
    @Override
    public final boolean test(final Object o) {
        return E._lambda$4aUFerELK3T6QYgINgvcXwEvOV8(this.f$0, (E)o);
    }
}
