/*
 * Consumer of r0 items that forwards each item, together with the captured r instance, to a static
 * helper of r.
 */
package com.android.tools.r8.dex;

import com.android.tools.r8.graph.r0;

import java.util.function.Consumer;

public final class _$$Lambda$r$gqqucV2BtizzjBC2ZmzKFgmU9tA implements Consumer {
    public final r f$0;

    public _$$Lambda$r$gqqucV2BtizzjBC2ZmzKFgmU9tA(r owner) {
        this.f$0 = owner;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        r._lambda$gqqucV2BtizzjBC2ZmzKFgmU9tA(this.f$0, (r0) obj);
    }
}
