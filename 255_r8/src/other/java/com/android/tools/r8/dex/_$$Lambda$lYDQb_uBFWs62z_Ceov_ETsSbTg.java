/*
 * Adapts a Consumer of boxed Integer values to the int method l of the captured s instance,
 * unboxing each value first.
 */
package com.android.tools.r8.dex;

import java.util.function.Consumer;

public final class _$$Lambda$lYDQb_uBFWs62z_Ceov_ETsSbTg implements Consumer {
    public final s f$0;

    public _$$Lambda$lYDQb_uBFWs62z_Ceov_ETsSbTg(s target) {
        this.f$0 = target;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // A null element throws NullPointerException during unboxing.
        this.f$0.l(((Integer) obj).intValue());
    }
}
