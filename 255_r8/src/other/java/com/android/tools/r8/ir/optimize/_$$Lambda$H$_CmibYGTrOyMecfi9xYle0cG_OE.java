/*
 * Function that casts its input to r.c and returns whatever the static helper on H computes from
 * it together with the f0 captured at construction; the same f0 is used for every input.
 */
package com.android.tools.r8.ir.optimize;

import java.util.function.Function;

public final class _$$Lambda$H$_CmibYGTrOyMecfi9xYle0cG_OE implements Function {
    public final com.android.tools.r8.graph.f0 f$0;
    
    public _$$Lambda$H$_CmibYGTrOyMecfi9xYle0cG_OE(final com.android.tools.r8.graph.f0 map) {
        this.f$0 = map;
    }
    
    @Override
    public final Object apply(final Object o) {
        return H._lambda$_CmibYGTrOyMecfi9xYle0cG_OE(this.f$0, (com.android.tools.r8.v.a.r.c)o);
    }
}
