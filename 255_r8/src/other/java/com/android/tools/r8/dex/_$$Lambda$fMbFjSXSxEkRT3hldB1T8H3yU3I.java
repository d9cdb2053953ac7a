/*
 * Function that passes each m0 argument to method a of the captured P.k object and returns that
 * result unchanged.
 */
package com.android.tools.r8.dex;

import com.android.tools.r8.graph.m0;

import java.util.function.Function;

public final class _$$Lambda$fMbFjSXSxEkRT3hldB1T8H3yU3I implements Function {
    public final P.k f$0;

    public _$$Lambda$fMbFjSXSxEkRT3hldB1T8H3yU3I(P.k target) {
        this.f$0 = target;
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        return this.f$0.a((m0) obj);
    }
}
