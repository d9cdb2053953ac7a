/*
 * Function that passes each f0 argument to method b of the captured P.k object and returns that
 * result unchanged.
 */
package com.android.tools.r8.dex;

import com.android.tools.r8.graph.f0;

import java.util.function.Function;

public final class _$$Lambda$Xj5KwCM54wUAaR6nt8vl4NiOcBA implements Function {
    public final P.k f$0;

    public _$$Lambda$Xj5KwCM54wUAaR6nt8vl4NiOcBA(P.k target) {
        this.f$0 = target;
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        return this.f$0.b((f0) obj);
    }
}
