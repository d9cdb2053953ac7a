/*
 * Consumer of n0 items that forwards each item, together with the captured r instance, to a
 * different static helper of r.
 */
package com.android.tools.r8.dex;

import com.android.tools.r8.graph.n0;

import java.util.function.Consumer;

public final class _$$Lambda$r$KalJqc59eKrb9qqEMNpyGw0MW3g implements Consumer {
    public final r f$0;

    public _$$Lambda$r$KalJqc59eKrb9qqEMNpyGw0MW3g(r owner) {
        this.f$0 = owner;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        r._lambda$KalJqc59eKrb9qqEMNpyGw0MW3g(this.f$0, (n0) obj);
    }
}
