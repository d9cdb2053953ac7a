/*
 * Consumer of s0 items that forwards each item, together with the captured r instance, to a static
 * helper of r.
 */
package com.android.tools.r8.dex;

import com.android.tools.r8.graph.s0;

import java.util.function.Consumer;

public final class _$$Lambda$r$iEaVqvweocEjV2fG39ztRNCl7FA implements Consumer {
    public final r f$0;

    public _$$Lambda$r$iEaVqvweocEjV2fG39ztRNCl7FA(r owner) {
        this.f$0 = owner;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        r._lambda$iEaVqvweocEjV2fG39ztRNCl7FA(this.f$0, (s0) obj);
    }
}
