/*
 * A Function that pairs a captured Function with each o input and returns what a static helper on
 * X computes from the two.
 */
package com.android.tools.r8.lambdas2;

import java.util.function.Function;

public final class _$$Lambda$X$YMPVgZdJV8wv9U4Q1Z75hyQxFm0 implements Function {
    public final Function f$0;

    public _$$Lambda$X$YMPVgZdJV8wv9U4Q1Z75hyQxFm0(Function function) {
        this.f$0 = function;
    }

    @Override // java.util.function.Function
    public final Object apply(Object value) {
        // The cast to o throws ClassCastException on other types; null inputs pass through to the
        // helper.
        return X._lambda$YMPVgZdJV8wv9U4Q1Z75hyQxFm0(this.f$0, (o) value);
    }
}
