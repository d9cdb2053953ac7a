/*
 * Function whose apply hands the captured a instance and the argument, cast to r0, to a static
 * method of a and returns whatever it produces.
 */
package com.android.tools.r8.lambdas;

import com.android.tools.r8.graph.r0;

import java.util.function.Function;

public final class _$$Lambda$a$LvXAt_uGD6e1B1LWwRVigei1nGs implements Function {
    public final a f$0;

    public _$$Lambda$a$LvXAt_uGD6e1B1LWwRVigei1nGs(a instance) {
        this.f$0 = instance;
    }

    @Override
    public final Object apply(Object value) {
        return a._lambda$LvXAt_uGD6e1B1LWwRVigei1nGs(this.f$0, (r0) value);
    }
}
