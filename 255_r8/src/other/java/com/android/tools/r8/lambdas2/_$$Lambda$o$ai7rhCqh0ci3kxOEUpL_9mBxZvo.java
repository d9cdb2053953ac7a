/*
 * A Function bound to one o instance that maps each o input through a static helper on o.
 */
package com.android.tools.r8.lambdas2;

import java.util.function.Function;

public final class _$$Lambda$o$ai7rhCqh0ci3kxOEUpL_9mBxZvo implements Function {
    public final o f$0;

    public _$$Lambda$o$ai7rhCqh0ci3kxOEUpL_9mBxZvo(o owner) {
        this.f$0 = owner;
    }

    @Override // java.util.function.Function
    public final Object apply(Object value) {
        // The input is cast to o before the call, so other types throw ClassCastException; the
        // helper's result is returned as is.
        return o._lambda$ai7rhCqh0ci3kxOEUpL_9mBxZvo(this.f$0, (o) value);
    }
}
