/*
 * Consumer of E1 items that forwards each item, together with the captured r instance, to a static
 * helper of r.
 */
package com.android.tools.r8.dex;

import com.android.tools.r8.graph.E1;

import java.util.function.Consumer;

public final class _$$Lambda$r$9DimxFCcNIxhT2pfrXNKvqPnhrE implements Consumer {
    public final r f$0;

    public _$$Lambda$r$9DimxFCcNIxhT2pfrXNKvqPnhrE(r owner) {
        this.f$0 = owner;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        r._lambda$9DimxFCcNIxhT2pfrXNKvqPnhrE(this.f$0, (E1) obj);
    }
}
