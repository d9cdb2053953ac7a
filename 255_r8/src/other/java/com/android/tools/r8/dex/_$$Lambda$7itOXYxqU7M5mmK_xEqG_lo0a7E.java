/*
 * Adapts a Consumer of boxed Integer values to the int method c of the captured s instance,
 * unboxing each value first.
 */
package com.android.tools.r8.dex;

import java.util.function.Consumer;

public final class _$$Lambda$7itOXYxqU7M5mmK_xEqG_lo0a7E implements Consumer {
    public final s f$0;

    public _$$Lambda$7itOXYxqU7M5mmK_xEqG_lo0a7E(s target) {
        this.f$0 = target;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // A null element fails the unboxing with NullPointerException before c is reached.
        this.f$0.c(((Integer) obj).intValue());
    }
}
