/*
 * Binds a k instance into a Consumer of f0 values: accept casts its argument to f0 and forwards
 * it, after the instance, to a static helper on k.
 */
package com.android.tools.r8.ir.optimize.x0;

import com.android.tools.r8.graph.f0;

import java.util.function.Consumer;

public final class _$$Lambda$k$1S_0xYnutnsfhZc3mEFabkSJwyQ implements Consumer {
    public final k f$0;

    public _$$Lambda$k$1S_0xYnutnsfhZc3mEFabkSJwyQ(k outer) {
        this.f$0 = outer;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        k._lambda$1S_0xYnutnsfhZc3mEFabkSJwyQ(this.f$0, (f0) obj);
    }
}
