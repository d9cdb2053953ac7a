/*
 * Predicate over M1 values that returns the result of a static helper on V, called with the V
 * captured at construction and the element being tested.
 */
package com.android.tools.r8.ir.optimize;

import com.android.tools.r8.graph.M1;

import java.util.function.Predicate;

public final class _$$Lambda$V$IA6_nWwDbl5fGob6Drz0si0i4JU implements Predicate {
    public final V f$0;
    
    public _$$Lambda$V$IA6_nWwDbl5fGob6Drz0si0i4JU(final V owner) {
        this.f$0 = owner;
    }
    
    @Override
    public final boolean test(final Object o) {
        return V._lambda$IA6_nWwDbl5fGob6Drz0si0i4JU(this.f$0, (M1)o);
    }
}
