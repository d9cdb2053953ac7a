/*
 * Consumer of l0 items that forwards each item, together with the captured r instance, to a static
 * helper of r.
 */
package com.android.tools.r8.dex;

import com.android.tools.r8.graph.l0;

import java.util.function.Consumer;

public final class _$$Lambda$r$qyg8cnMCu62R97NunJLEamAMHoI implements Consumer {
    public final r f$0;

    public _$$Lambda$r$qyg8cnMCu62R97NunJLEamAMHoI(r owner) {
        this.f$0 = owner;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        r._lambda$qyg8cnMCu62R97NunJLEamAMHoI(this.f$0, (l0) obj);
    }
}
