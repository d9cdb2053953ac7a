/*
 * Binds a q instance into a Function on e0 values: apply casts its argument to e0 and returns
 * whatever a static helper on q returns for it.
 */
package com.android.tools.r8.ir.optimize.x0;

import com.android.tools.r8.graph.e0;

import java.util.function.Function;

public final class _$$Lambda$q$PKOzF31ANa92ipHLKaLCK08yeGY implements Function {
    public final q f$0;

    public _$$Lambda$q$PKOzF31ANa92ipHLKaLCK08yeGY(q outer) {
        this.f$0 = outer;
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        return q._lambda$PKOzF31ANa92ipHLKaLCK08yeGY(this.f$0, (e0) obj);
    }
}
