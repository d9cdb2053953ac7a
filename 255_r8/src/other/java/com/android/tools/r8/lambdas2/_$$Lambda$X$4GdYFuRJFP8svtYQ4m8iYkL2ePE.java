/*
 * A Function that wraps another captured Function; each apply passes the wrapped function and the
 * value, cast to o, to a static helper on X that produces the result.
 */
package com.android.tools.r8.lambdas2;

import java.util.function.Function;

public final class _$$Lambda$X$4GdYFuRJFP8svtYQ4m8iYkL2ePE implements Function {
    public final Function f$0;

    public _$$Lambda$X$4GdYFuRJFP8svtYQ4m8iYkL2ePE(Function function) {
        this.f$0 = function;
    }

    @Override // java.util.function.Function
    public final Object apply(Object value) {
        // A value that is not an o throws ClassCastException here, before the wrapped function is
        // ever reached.
        return X._lambda$4GdYFuRJFP8svtYQ4m8iYkL2ePE(this.f$0, (o) value);
    }
}
