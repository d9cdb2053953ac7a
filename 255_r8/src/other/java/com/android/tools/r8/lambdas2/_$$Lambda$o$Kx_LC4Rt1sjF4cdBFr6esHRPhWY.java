/*
 * A Consumer bound to one o instance that hands each o.b item to a second static helper on o.
 */
package com.android.tools.r8.lambdas2;

import java.util.function.Consumer;

public final class _$$Lambda$o$Kx_LC4Rt1sjF4cdBFr6esHRPhWY implements Consumer {
    public final o f$0;

    public _$$Lambda$o$Kx_LC4Rt1sjF4cdBFr6esHRPhWY(o owner) {
        this.f$0 = owner;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object item) {
        // Only the cast can fail here; each item is forwarded together with the same captured o
        // instance.
        o._lambda$Kx_LC4Rt1sjF4cdBFr6esHRPhWY(this.f$0, (o.b) item);
    }
}
