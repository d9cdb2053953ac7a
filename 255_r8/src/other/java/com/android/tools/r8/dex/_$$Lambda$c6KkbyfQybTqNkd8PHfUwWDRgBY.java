/*
 * Adapts a Consumer of boxed Integer values to the int method e of the captured s instance,
 * unboxing each value first.
 */
package com.android.tools.r8.dex;

import java.util.function.Consumer;

public final class _$$Lambda$c6KkbyfQybTqNkd8PHfUwWDRgBY implements Consumer {
    public final s f$0;

    public _$$Lambda$c6KkbyfQybTqNkd8PHfUwWDRgBY(s target) {
        this.f$0 = target;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // A null element throws NullPointerException during unboxing.
        this.f$0.e(((Integer) obj).intValue());
    }
}
