/*
 * Wraps a static method of a as a Function: each apply passes the captured a instance and the
 * argument, cast to p.a, to that method and returns its result.
 */
package com.android.tools.r8.lambdas;

import com.android.tools.r8.r.o.p;

import java.util.function.Function;

public final class _$$Lambda$a$2YaZ4NeFGROtYJ_a7QZhS7TodEk implements Function {
    public final a f$0;

    public _$$Lambda$a$2YaZ4NeFGROtYJ_a7QZhS7TodEk(a instance) {
        this.f$0 = instance;
    }

    @Override
    public final Object apply(Object value) {
        return a._lambda$2YaZ4NeFGROtYJ_a7QZhS7TodEk(this.f$0, (p.a) value);
    }
}
