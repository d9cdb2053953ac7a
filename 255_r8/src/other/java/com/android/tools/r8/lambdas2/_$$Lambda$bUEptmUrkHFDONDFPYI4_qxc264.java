/*
 * Wraps a captured Consumer so that each item is checked as a Z0 before it reaches that Consumer.
 */
package com.android.tools.r8.lambdas2;

import java.util.function.Consumer;

public final class _$$Lambda$bUEptmUrkHFDONDFPYI4_qxc264 implements Consumer {
    public final Consumer f$0;

    public _$$Lambda$bUEptmUrkHFDONDFPYI4_qxc264(Consumer consumer) {
        this.f$0 = consumer;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object item) {
        // A non-Z0 item throws ClassCastException here instead of inside the wrapped Consumer;
        // null passes through.
        this.f$0.accept((Z0) item);
    }
}
