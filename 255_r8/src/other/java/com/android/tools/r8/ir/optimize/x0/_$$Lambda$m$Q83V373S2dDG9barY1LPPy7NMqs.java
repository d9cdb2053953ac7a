/*
 * Wraps a BiConsumer as a Consumer of l values: accept casts each argument to l and gives it,
 * together with the wrapped BiConsumer, to a static helper on m.
 */
package com.android.tools.r8.ir.optimize.x0;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

public final class _$$Lambda$m$Q83V373S2dDG9barY1LPPy7NMqs implements Consumer {
    public final BiConsumer f$0;

    public _$$Lambda$m$Q83V373S2dDG9barY1LPPy7NMqs(BiConsumer biConsumer) {
        this.f$0 = biConsumer;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        m._lambda$Q83V373S2dDG9barY1LPPy7NMqs(this.f$0, (l) obj);
    }
}
