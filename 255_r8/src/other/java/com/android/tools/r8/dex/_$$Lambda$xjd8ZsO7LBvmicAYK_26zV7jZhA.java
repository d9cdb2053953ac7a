/*
 * Function that passes each graph.I argument to method a of the captured P.k object and returns
 * that result unchanged.
 */
package com.android.tools.r8.dex;

import java.util.function.Function;

public final class _$$Lambda$xjd8ZsO7LBvmicAYK_26zV7jZhA implements Function {
    public final P.k f$0;

    public _$$Lambda$xjd8ZsO7LBvmicAYK_26zV7jZhA(P.k target) {
        this.f$0 = target;
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        return this.f$0.a((com.android.tools.r8.graph.I) obj);
    }
}
