/*
 * Function that forwards the captured d instance and the argument, cast to o from the lambdas2
 * package, to a static method of d and returns its result.
 */
package com.android.tools.r8.lambdas;

import com.android.tools.r8.lambdas2.o;

import java.util.function.Function;

public final class _$$Lambda$d$4mMDdhb0BOrbo6qM50tlm0Hyl1w implements Function {
    public final d f$0;

    public _$$Lambda$d$4mMDdhb0BOrbo6qM50tlm0Hyl1w(d instance) {
        this.f$0 = instance;
    }

    @Override
    public final Object apply(Object value) {
        return d._lambda$4mMDdhb0BOrbo6qM50tlm0Hyl1w(this.f$0, (o) value);
    }
}
