/*
 * Consumer of o0 items that forwards each item, together with the captured r instance, to a static
 * helper of r.
 */
package com.android.tools.r8.dex;

import com.android.tools.r8.graph.o0;

import java.util.function.Consumer;

public final class _$$Lambda$r$dyywSGg_l2_v6Fp9JImJD6QihAQ implements Consumer {
    public final r f$0;

    public _$$Lambda$r$dyywSGg_l2_v6Fp9JImJD6QihAQ(r owner) {
        this.f$0 = owner;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        r._lambda$dyywSGg_l2_v6Fp9JImJD6QihAQ(this.f$0, (o0) obj);
    }
}
