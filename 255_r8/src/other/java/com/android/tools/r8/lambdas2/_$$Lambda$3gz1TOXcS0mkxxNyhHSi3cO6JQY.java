/*
 * Adapts Consumer onto the method c of one captured target, so that target can be passed to any
 * code that expects a Consumer.
 */
package com.android.tools.r8.lambdas2;

import java.util.function.Consumer;

public final class _$$Lambda$3gz1TOXcS0mkxxNyhHSi3cO6JQY implements Consumer {
    public final com.android.tools.r8.s.a.a.b.Y.a f$0;

    public _$$Lambda$3gz1TOXcS0mkxxNyhHSi3cO6JQY(com.android.tools.r8.s.a.a.b.Y.a target) {
        this.f$0 = target;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object item) {
        // The cast throws ClassCastException for an item that is not an o, while a null item
        // passes the cast and reaches c unchanged.
        this.f$0.c((o) item);
    }
}
