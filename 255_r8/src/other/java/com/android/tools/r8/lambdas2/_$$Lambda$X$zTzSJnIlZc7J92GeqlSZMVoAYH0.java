/*
 * A Function that wraps a captured Function and returns what a static helper on X derives from it
 * and each o input.
 */
package com.android.tools.r8.lambdas2;

import java.util.function.Function;

public final class _$$Lambda$X$zTzSJnIlZc7J92GeqlSZMVoAYH0 implements Function {
    public final Function f$0;

    public _$$Lambda$X$zTzSJnIlZc7J92GeqlSZMVoAYH0(Function function) {
        this.f$0 = function;
    }

    @Override // java.util.function.Function
    public final Object apply(Object value) {
        // Inputs of a type other than o throw ClassCastException at the cast, before either the
        // helper or the wrapped function runs.
        return X._lambda$zTzSJnIlZc7J92GeqlSZMVoAYH0(this.f$0, (o) value);
    }
}
