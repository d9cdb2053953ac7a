/*
 * Wraps the stored predicate so that each test is answered by TaskRunner.negatedTest on that
 * predicate and the value.
 */
package com.android.tools.r8.utils;

import java.util.function.Predicate;

public final class FilterPredicate implements Predicate {
    public final Predicate f$0;

    public FilterPredicate(Predicate predicate) {
        this.f$0 = predicate;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        return TaskRunner.negatedTest(this.f$0, obj);
    }
}
