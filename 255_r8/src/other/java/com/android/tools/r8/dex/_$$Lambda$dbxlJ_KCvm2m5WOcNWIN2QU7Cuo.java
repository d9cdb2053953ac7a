/*
 * Function that passes each n0 argument to method a of the captured P.k object and returns that
 * result unchanged.
 */
package com.android.tools.r8.dex;

import com.android.tools.r8.graph.n0;

import java.util.function.Function;

public final class _$$Lambda$dbxlJ_KCvm2m5WOcNWIN2QU7Cuo implements Function {
    public final P.k f$0;

    public _$$Lambda$dbxlJ_KCvm2m5WOcNWIN2QU7Cuo(P.k target) {
        this.f$0 = target;
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        return this.f$0.a((n0) obj);
    }
}
