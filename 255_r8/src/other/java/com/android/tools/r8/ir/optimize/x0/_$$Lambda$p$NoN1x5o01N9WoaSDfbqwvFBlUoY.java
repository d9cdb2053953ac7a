/*
 * Binds a p instance into a Function on l0 values: apply casts its argument to l0 and returns
 * whatever a static helper on p returns for it.
 */
package com.android.tools.r8.ir.optimize.x0;

import com.android.tools.r8.graph.l0;

import java.util.function.Function;

public final class _$$Lambda$p$NoN1x5o01N9WoaSDfbqwvFBlUoY implements Function {
    public final p f$0;

    public _$$Lambda$p$NoN1x5o01N9WoaSDfbqwvFBlUoY(p outer) {
        this.f$0 = outer;
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        return p._lambda$NoN1x5o01N9WoaSDfbqwvFBlUoY(this.f$0, (l0) obj);
    }
}
