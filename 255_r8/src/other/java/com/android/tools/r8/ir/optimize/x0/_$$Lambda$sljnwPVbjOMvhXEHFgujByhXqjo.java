/*
 * Adapts an R0 to a Function: apply casts its argument to r0 and returns the result of the R0's
 * own c method directly, without going through a static helper.
 */
package com.android.tools.r8.ir.optimize.x0;

import com.android.tools.r8.graph.R0;
import com.android.tools.r8.graph.r0;

import java.util.function.Function;

public final class _$$Lambda$sljnwPVbjOMvhXEHFgujByhXqjo implements Function {
    public final R0 f$0;

    public _$$Lambda$sljnwPVbjOMvhXEHFgujByhXqjo(R0 lookup) {
        this.f$0 = lookup;
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        return this.f$0.c((r0) obj);
    }
}
