/*
 * Binds an e0 into a Consumer of e0.b values: accept casts its argument to e0.b and passes it,
 * after the bound e0, to a static helper on q.
 */
package com.android.tools.r8.ir.optimize.x0;

import com.android.tools.r8.graph.e0;

import java.util.function.Consumer;

public final class _$$Lambda$q$5gBhy8R9JzuLCcPAt5PuiVtGY38 implements Consumer {
    public final e0 f$0;

    public _$$Lambda$q$5gBhy8R9JzuLCcPAt5PuiVtGY38(e0 key) {
        this.f$0 = key;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        q._lambda$5gBhy8R9JzuLCcPAt5PuiVtGY38(this.f$0, (e0.b) obj);
    }
}
