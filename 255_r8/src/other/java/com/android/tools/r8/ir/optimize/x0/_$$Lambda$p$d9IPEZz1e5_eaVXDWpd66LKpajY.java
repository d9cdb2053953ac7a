/*
 * Binds a p instance into a BiConsumer over (r0, List) pairs: accept casts both arguments and
 * passes them, after the instance, to a static helper on p.
 */
package com.android.tools.r8.ir.optimize.x0;

import com.android.tools.r8.graph.r0;

import java.util.List;
import java.util.function.BiConsumer;

public final class _$$Lambda$p$d9IPEZz1e5_eaVXDWpd66LKpajY implements BiConsumer {
    public final p f$0;

    public _$$Lambda$p$d9IPEZz1e5_eaVXDWpd66LKpajY(p outer) {
        this.f$0 = outer;
    }

    @Override // java.util.function.BiConsumer
    public final void accept(Object obj, Object obj2) {
        p._lambda$d9IPEZz1e5_eaVXDWpd66LKpajY(this.f$0, (r0) obj, (List) obj2);
    }
}
