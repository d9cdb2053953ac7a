/*
 * Binds a p instance into a Function on f0 values: apply casts its argument to f0 and returns
 * whatever a static helper on p returns for it.
 */
package com.android.tools.r8.ir.optimize.x0;

import com.android.tools.r8.graph.f0;

import java.util.function.Function;

public final class _$$Lambda$p$_QCpEKIArGSRdsjrAohTYjrcu7k implements Function {
    public final p f$0;

    public _$$Lambda$p$_QCpEKIArGSRdsjrAohTYjrcu7k(p outer) {
        this.f$0 = outer;
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        return p._lambda$_QCpEKIArGSRdsjrAohTYjrcu7k(this.f$0, (f0) obj);
    }
}
