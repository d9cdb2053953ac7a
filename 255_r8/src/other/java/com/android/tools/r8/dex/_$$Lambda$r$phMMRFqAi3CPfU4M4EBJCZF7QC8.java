/*
 * Consumer of J1 items that forwards each item, together with the captured r instance, to a static
 * helper of r.
 */
package com.android.tools.r8.dex;

import com.android.tools.r8.graph.J1;

import java.util.function.Consumer;

public final class _$$Lambda$r$phMMRFqAi3CPfU4M4EBJCZF7QC8 implements Consumer {
    public final r f$0;

    public _$$Lambda$r$phMMRFqAi3CPfU4M4EBJCZF7QC8(r owner) {
        this.f$0 = owner;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        r._lambda$phMMRFqAi3CPfU4M4EBJCZF7QC8(this.f$0, (J1) obj);
    }
}
