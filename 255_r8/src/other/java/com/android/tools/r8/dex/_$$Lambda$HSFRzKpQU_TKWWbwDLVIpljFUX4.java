/*
 * Function that passes each r0 argument to method b of the captured P.k object and returns that
 * result unchanged.
 */
package com.android.tools.r8.dex;

import com.android.tools.r8.graph.r0;

import java.util.function.Function;

public final class _$$Lambda$HSFRzKpQU_TKWWbwDLVIpljFUX4 implements Function {
    public final P.k f$0;

    public _$$Lambda$HSFRzKpQU_TKWWbwDLVIpljFUX4(P.k target) {
        this.f$0 = target;
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        return this.f$0.b((r0) obj);
    }
}
