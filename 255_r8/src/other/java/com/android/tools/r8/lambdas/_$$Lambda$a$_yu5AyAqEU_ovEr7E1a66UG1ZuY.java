/*
 * Function that forwards the captured a instance and the argument, cast to H, to a static method
 * of a; a non-null argument that is not an H throws ClassCastException.
 */
package com.android.tools.r8.lambdas;

import com.android.tools.r8.r.o.H;

import java.util.function.Function;

public final class _$$Lambda$a$_yu5AyAqEU_ovEr7E1a66UG1ZuY implements Function {
    public final a f$0;

    public _$$Lambda$a$_yu5AyAqEU_ovEr7E1a66UG1ZuY(a instance) {
        this.f$0 = instance;
    }

    @Override
    public final Object apply(Object value) {
        return a._lambda$_yu5AyAqEU_ovEr7E1a66UG1ZuY(this.f$0, (H) value);
    }
}
