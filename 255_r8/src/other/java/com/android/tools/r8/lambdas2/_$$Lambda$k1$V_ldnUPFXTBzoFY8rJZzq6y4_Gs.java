/*
 * A Function that maps each entry through a static helper on k1 using a c0 value captured at
 * construction.
 */
package com.android.tools.r8.lambdas2;

import java.util.function.Function;

public final class _$$Lambda$k1$V_ldnUPFXTBzoFY8rJZzq6y4_Gs implements Function {
    public final com.android.tools.r8.graph.c0 f$0;

    public _$$Lambda$k1$V_ldnUPFXTBzoFY8rJZzq6y4_Gs(com.android.tools.r8.graph.c0 graphContext) {
        this.f$0 = graphContext;
    }

    @Override // java.util.function.Function
    public final Object apply(Object entry) {
        // The entry is cast to the c type before the call, so any other type throws
        // ClassCastException; the helper's return value becomes the result.
        return k1._lambda$V_ldnUPFXTBzoFY8rJZzq6y4_Gs(this.f$0, (com.android.tools.r8.v.a.r.c) entry);
    }
}
