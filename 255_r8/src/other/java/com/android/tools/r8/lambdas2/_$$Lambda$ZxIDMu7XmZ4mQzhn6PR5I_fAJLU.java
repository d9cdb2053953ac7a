/*
 * Adapts Consumer onto the method c_4 of one captured target, so it can be given to code that
 * expects a Consumer.
 */
package com.android.tools.r8.lambdas2;

import java.util.function.Consumer;

public final class _$$Lambda$ZxIDMu7XmZ4mQzhn6PR5I_fAJLU implements Consumer {
    public final com.android.tools.r8.s.a.a.b.v0.a f$0;

    public _$$Lambda$ZxIDMu7XmZ4mQzhn6PR5I_fAJLU(com.android.tools.r8.s.a.a.b.v0.a target) {
        this.f$0 = target;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object item) {
        // Items that are not v1 throw ClassCastException at the cast; a null item passes the cast
        // and reaches c_4.
        this.f$0.c_4((v1) item);
    }
}
