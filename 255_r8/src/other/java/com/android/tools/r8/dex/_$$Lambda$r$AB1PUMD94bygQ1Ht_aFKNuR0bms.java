/*
 * Consumer of m0 items that forwards each item, together with the captured r instance, to a static
 * helper of r.
 */
package com.android.tools.r8.dex;

import com.android.tools.r8.graph.m0;

import java.util.function.Consumer;

public final class _$$Lambda$r$AB1PUMD94bygQ1Ht_aFKNuR0bms implements Consumer {
    public final r f$0;

    public _$$Lambda$r$AB1PUMD94bygQ1Ht_aFKNuR0bms(r owner) {
        this.f$0 = owner;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        r._lambda$AB1PUMD94bygQ1Ht_aFKNuR0bms(this.f$0, (m0) obj);
    }
}
