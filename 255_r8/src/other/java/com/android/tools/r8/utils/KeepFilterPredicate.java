/*
 * Tests strings against the stored keep rule through KeepFilter.matches; tested objects must be
 * Strings or null.
 */
package com.android.tools.r8.utils;

import com.android.tools.r8.shaking.KeepRule;

import java.util.function.Predicate;

public final class KeepFilterPredicate implements Predicate {
    public final KeepRule f$0;

    public KeepFilterPredicate(KeepRule keepRule) {
        this.f$0 = keepRule;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        return KeepFilter.matches(this.f$0, (String) obj);
    }
}
