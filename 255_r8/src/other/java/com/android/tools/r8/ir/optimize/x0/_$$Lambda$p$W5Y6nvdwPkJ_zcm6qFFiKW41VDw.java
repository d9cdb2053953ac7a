/*
 * Binds a p instance and an r0 into a Function on l0 values: apply casts its argument to l0 and
 * returns what a static helper on p gives for the instance, the r0 and that argument.
 */
package com.android.tools.r8.ir.optimize.x0;

import com.android.tools.r8.graph.l0;
import com.android.tools.r8.graph.r0;

import java.util.function.Function;

public final class _$$Lambda$p$W5Y6nvdwPkJ_zcm6qFFiKW41VDw implements Function {
    public final p f$0;
    public final r0 f$1;

    public _$$Lambda$p$W5Y6nvdwPkJ_zcm6qFFiKW41VDw(p outer, r0 element) {
        this.f$0 = outer;
        this.f$1 = element;
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        return p._lambda$W5Y6nvdwPkJ_zcm6qFFiKW41VDw(this.f$0, this.f$1, (l0) obj);
    }
}
