/*
 * Filters Integer values by asking RangeFilter.accepts, with a filter, two int bounds and options
 * fixed at construction.
 */
package com.android.tools.r8.utils;

import java.util.function.Predicate;

public final class RangeFilterPredicate implements Predicate {
    public final RangeFilter f$0;
    public final int f$1;
    /**
     * Passed right after the first int, so the order of the two ints given to the constructor must
     * match what accepts expects.
     */
    public final int f$2;
    public final InternalOptions f$3;

    public RangeFilterPredicate(RangeFilter rangeFilter, int i, int i2, InternalOptions internalOptions) {
        this.f$0 = rangeFilter;
        this.f$1 = i;
        this.f$2 = i2;
        this.f$3 = internalOptions;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        // A tested object that is not an Integer fails the cast; a null one passes it.
        return RangeFilter.accepts(this.f$0, this.f$1, this.f$2, this.f$3, (Integer) obj);
    }
}
