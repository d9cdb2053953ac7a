/*
 * Binds a j instance into a Consumer of n0 values: accept casts its argument to n0 and forwards
 * it, after the instance, to a static helper on j.
 */
package com.android.tools.r8.ir.optimize.x0;

import com.android.tools.r8.graph.n0;

import java.util.function.Consumer;

public final class _$$Lambda$j$oyh0dl3FHJERG5nYV4Aq_Op_e1M implements Consumer {
    public final j f$0;

    public _$$Lambda$j$oyh0dl3FHJERG5nYV4Aq_Op_e1M(j outer) {
        this.f$0 = outer;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        j._lambda$oyh0dl3FHJERG5nYV4Aq_Op_e1M(this.f$0, (n0) obj);
    }
}
