/*
 * Function that passes each o0 argument to method a of the captured P.k object and returns that
 * result unchanged.
 */
package com.android.tools.r8.dex;

import com.android.tools.r8.graph.o0;

import java.util.function.Function;

public final class _$$Lambda$8bJDEtqg3qAFlvmq_yX5EScjcT0 implements Function {
    public final P.k f$0;

    public _$$Lambda$8bJDEtqg3qAFlvmq_yX5EScjcT0(P.k target) {
        this.f$0 = target;
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        return this.f$0.a((o0) obj);
    }
}
