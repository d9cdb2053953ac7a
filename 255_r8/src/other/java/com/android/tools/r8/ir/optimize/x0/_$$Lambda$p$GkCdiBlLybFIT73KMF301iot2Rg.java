/*
 * Binds a p instance and a utils B1.k value into a BiConsumer over (r0, List) pairs: accept casts
 * both arguments and passes the instance, the B1.k value, the r0 and the raw List, in that order,
 * to a static helper on p.
 */
package com.android.tools.r8.ir.optimize.x0;

import com.android.tools.r8.graph.r0;

import java.util.List;
import java.util.function.BiConsumer;

public final class _$$Lambda$p$GkCdiBlLybFIT73KMF301iot2Rg implements BiConsumer {
    public final p f$0;
    public final com.android.tools.r8.utils.B1.k f$1;

    public _$$Lambda$p$GkCdiBlLybFIT73KMF301iot2Rg(p outer, com.android.tools.r8.utils.B1.k mapping) {
        this.f$0 = outer;
        this.f$1 = mapping;
    }

    @Override // java.util.function.BiConsumer
    public final void accept(Object obj, Object obj2) {
        p._lambda$GkCdiBlLybFIT73KMF301iot2Rg(this.f$0, this.f$1, (r0) obj, (List) obj2);
    }
}
