/*
 * Binds a k instance into a Consumer of l0 values: accept casts its argument to l0 and forwards
 * it, after the instance, to a static helper on k.
 */
package com.android.tools.r8.ir.optimize.x0;

import com.android.tools.r8.graph.l0;

import java.util.function.Consumer;

public final class _$$Lambda$k$cKVlXxMY4TP782JIkWrTHGjwyXA implements Consumer {
    public final k f$0;

    public _$$Lambda$k$cKVlXxMY4TP782JIkWrTHGjwyXA(k outer) {
        this.f$0 = outer;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        k._lambda$cKVlXxMY4TP782JIkWrTHGjwyXA(this.f$0, (l0) obj);
    }
}
