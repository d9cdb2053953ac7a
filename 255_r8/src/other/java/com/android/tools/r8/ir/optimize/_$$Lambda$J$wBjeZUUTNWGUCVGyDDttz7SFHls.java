/*
 * Predicate over M0 values that calls a static helper on J with a captured J, a v1 and an int
 * index, all fixed at construction, so the same v1 and index apply to every element tested.
 */
package com.android.tools.r8.ir.optimize;

import com.android.tools.r8.lambdas2.M0;
import com.android.tools.r8.lambdas2.v1;

import java.util.function.Predicate;

public final class _$$Lambda$J$wBjeZUUTNWGUCVGyDDttz7SFHls implements Predicate {
    public final J f$0;
    public final v1 f$1;
    /**
     * Kept as a primitive int, so the index is a copy taken when the predicate is built and later
     * changes by the creator cannot reach it.
     */
    public final int f$2;
    
    public _$$Lambda$J$wBjeZUUTNWGUCVGyDDttz7SFHls(final J owner, final v1 arg, final int index) {
        this.f$0 = owner;
        this.f$1 = arg;
        this.f$2 = index;
    }
    
    @Override
    public final boolean test(final Object o) {
        return J._lambda$wBjeZUUTNWGUCVGyDDttz7SFHls(this.f$0, this.f$1, this.f$2, (M0)o);
    }
}
