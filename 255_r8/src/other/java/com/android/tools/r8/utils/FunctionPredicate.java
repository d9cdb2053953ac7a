/*
 * Builds a Predicate from a Function: each test returns what TaskRunner.applyTest gives for the
 * stored function and the tested value.
 */
package com.android.tools.r8.utils;

import java.util.function.Function;
import java.util.function.Predicate;

public final class FunctionPredicate implements Predicate {
    public final Function f$0;

    public FunctionPredicate(Function function) {
        this.f$0 = function;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        return TaskRunner.applyTest(this.f$0, obj);
    }
}
