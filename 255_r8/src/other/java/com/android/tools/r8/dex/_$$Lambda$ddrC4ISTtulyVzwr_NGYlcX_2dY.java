/*
 * Function that passes each l0 argument to method b of the captured P.k object and returns that
 * result unchanged.
 */
package com.android.tools.r8.dex;

import com.android.tools.r8.graph.l0;

import java.util.function.Function;

public final class _$$Lambda$ddrC4ISTtulyVzwr_NGYlcX_2dY implements Function {
    public final P.k f$0;

    public _$$Lambda$ddrC4ISTtulyVzwr_NGYlcX_2dY(P.k target) {
        this.f$0 = target;
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        return this.f$0.b((l0) obj);
    }
}
