/*
 * A Consumer bound to one l instance that forwards each K0 item to a static helper on l.
 */
package com.android.tools.r8.lambdas2;

import java.util.function.Consumer;

public final class _$$Lambda$l$ywVvxAKI_gPNA2meP5A6d01njVg implements Consumer {
    public final l f$0;

    public _$$Lambda$l$ywVvxAKI_gPNA2meP5A6d01njVg(l owner) {
        this.f$0 = owner;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object item) {
        // Items that are not K0 throw ClassCastException at the cast; a null item passes to the
        // helper.
        l._lambda$ywVvxAKI_gPNA2meP5A6d01njVg(this.f$0, (K0) item);
    }
}
