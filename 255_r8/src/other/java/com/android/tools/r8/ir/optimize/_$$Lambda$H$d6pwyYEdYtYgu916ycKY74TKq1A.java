/*
 * Predicate that tests r0 values by calling a static helper on H with two values fixed when the
 * predicate is built, an H receiver and an M1; each test call reuses that same pair, and only the
 * r0 changes between calls.
 */
package com.android.tools.r8.ir.optimize;

import com.android.tools.r8.graph.M1;

import java.util.function.Predicate;

public final class _$$Lambda$H$d6pwyYEdYtYgu916ycKY74TKq1A implements Predicate {
    public final H f$0;
    public final M1 f$1;
    
    public _$$Lambda$H$d6pwyYEdYtYgu916ycKY74TKq1A(final H owner, final M1 context) {
        this.f$0 = owner;
        this.f$1 = context;
    }
    
    @Override
    public final boolean test(final Object o) {
        return H._lambda$d6pwyYEdYtYgu916ycKY74TKq1A(this.f$0, this.f$1, (com.android.tools.r8.graph.r0)o);
    }
}
