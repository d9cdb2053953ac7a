/*
 * A Consumer that pairs one captured B1.j value with each M item and forwards both to a static
 * helper on x0.
 */
package com.android.tools.r8.lambdas2;

import java.util.function.Consumer;

public final class _$$Lambda$x0$aCFio6vdl6s5yWeSsLz64_FkPMg implements Consumer {
    public final com.android.tools.r8.utils.B1.j f$0;

    public _$$Lambda$x0$aCFio6vdl6s5yWeSsLz64_FkPMg(com.android.tools.r8.utils.B1.j target) {
        // The captured value is stored once, so every accepted item is handled against that same
        // value.
        this.f$0 = target;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object item) {
        // The item is cast to M before the call, so any other type throws ClassCastException.
        x0._lambda$aCFio6vdl6s5yWeSsLz64_FkPMg(this.f$0, (com.android.tools.r8.graph.M) item);
    }
}
