/*
 * Binds a p instance, an r0 and a v.a.u.a value into a Function on l0 values: apply casts its
 * argument to l0 and returns the result of a static helper on p. That helper receives the three
 * bound values in constructor order and then the argument.
 */
package com.android.tools.r8.ir.optimize.x0;

import com.android.tools.r8.graph.l0;
import com.android.tools.r8.graph.r0;

import java.util.function.Function;

public final class _$$Lambda$p$jJb3jSfr2ZMWOmsLajPpJ1YArDQ implements Function {
    public final p f$0;
    public final r0 f$1;
    public final com.android.tools.r8.v.a.u.a f$2;

    public _$$Lambda$p$jJb3jSfr2ZMWOmsLajPpJ1YArDQ(p outer, r0 element, com.android.tools.r8.v.a.u.a info) {
        this.f$0 = outer;
        this.f$1 = element;
        this.f$2 = info;
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        return p._lambda$jJb3jSfr2ZMWOmsLajPpJ1YArDQ(this.f$0, this.f$1, this.f$2, (l0) obj);
    }
}
