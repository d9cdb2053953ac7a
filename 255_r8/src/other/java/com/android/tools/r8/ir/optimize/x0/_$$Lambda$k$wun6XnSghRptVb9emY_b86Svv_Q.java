/*
 * Binds a k instance into a Consumer of r0 values: accept casts its argument to r0 and forwards
 * it, after the instance, to a static helper on k.
 */
package com.android.tools.r8.ir.optimize.x0;

import com.android.tools.r8.graph.r0;

import java.util.function.Consumer;

public final class _$$Lambda$k$wun6XnSghRptVb9emY_b86Svv_Q implements Consumer {
    public final k f$0;

    public _$$Lambda$k$wun6XnSghRptVb9emY_b86Svv_Q(k outer) {
        this.f$0 = outer;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        k._lambda$wun6XnSghRptVb9emY_b86Svv_Q(this.f$0, (r0) obj);
    }
}
