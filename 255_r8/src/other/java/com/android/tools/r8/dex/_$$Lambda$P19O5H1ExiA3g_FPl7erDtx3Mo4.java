/*
 * Function that passes each q0 argument to method a of the captured P.k object and returns that
 * result unchanged.
 */
package com.android.tools.r8.dex;

import com.android.tools.r8.graph.q0;

import java.util.function.Function;

public final class _$$Lambda$P19O5H1ExiA3g_FPl7erDtx3Mo4 implements Function {
    public final P.k f$0;

    public _$$Lambda$P19O5H1ExiA3g_FPl7erDtx3Mo4(P.k target) {
        this.f$0 = target;
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        return this.f$0.a((q0) obj);
    }
}
