/*
 * Binds a p instance, an r0 and an f0 into a Function on l0 values: apply casts its argument to l0
 * and returns the result of a static helper on p. That helper receives the instance, the r0, the
 * f0 and then the argument.
 */
package com.android.tools.r8.ir.optimize.x0;

import com.android.tools.r8.graph.f0;
import com.android.tools.r8.graph.l0;
import com.android.tools.r8.graph.r0;

import java.util.function.Function;

public final class _$$Lambda$p$bbGFBE_xr_yF3gsN9qq94U_FeRs implements Function {
    public final p f$0;
    public final r0 f$1;
    public final f0 f$2;

    public _$$Lambda$p$bbGFBE_xr_yF3gsN9qq94U_FeRs(p outer, r0 element, f0 item) {
        this.f$0 = outer;
        this.f$1 = element;
        this.f$2 = item;
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        return p._lambda$bbGFBE_xr_yF3gsN9qq94U_FeRs(this.f$0, this.f$1, this.f$2, (l0) obj);
    }
}
