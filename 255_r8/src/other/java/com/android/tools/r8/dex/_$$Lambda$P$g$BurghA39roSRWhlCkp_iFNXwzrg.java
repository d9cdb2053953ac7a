/*
 * Consumer of g0 items that forwards each item, together with the captured Function, to a static
 * helper of P.g.
 */
package com.android.tools.r8.dex;

import com.android.tools.r8.graph.g0;

import java.util.function.Consumer;
import java.util.function.Function;

public final class _$$Lambda$P$g$BurghA39roSRWhlCkp_iFNXwzrg implements Consumer {
    public final Function f$0;

    public _$$Lambda$P$g$BurghA39roSRWhlCkp_iFNXwzrg(Function function) {
        this.f$0 = function;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // The same Function object is reused for every item, so the helper sees one mapping for
        // all of them.
        P.g._lambda$BurghA39roSRWhlCkp_iFNXwzrg(this.f$0, (g0) obj);
    }
}
