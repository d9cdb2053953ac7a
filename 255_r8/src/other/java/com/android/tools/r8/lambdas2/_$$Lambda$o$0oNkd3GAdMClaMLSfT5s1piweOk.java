/*
 * A Consumer bound to one o instance that forwards each o.b item to a static helper on o.
 */
package com.android.tools.r8.lambdas2;

import java.util.function.Consumer;

public final class _$$Lambda$o$0oNkd3GAdMClaMLSfT5s1piweOk implements Consumer {
    public final o f$0;

    public _$$Lambda$o$0oNkd3GAdMClaMLSfT5s1piweOk(o owner) {
        this.f$0 = owner;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object item) {
        // The cast to o.b throws ClassCastException for any other type, before the helper runs.
        o._lambda$0oNkd3GAdMClaMLSfT5s1piweOk(this.f$0, (o.b) item);
    }
}
