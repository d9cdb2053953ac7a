/*
 * Consumer of q0 items that forwards each item, together with the captured r instance, to a second
 * static helper of r.
 */
package com.android.tools.r8.dex;

import com.android.tools.r8.graph.q0;

import java.util.function.Consumer;

public final class _$$Lambda$r$uG2TmNqXH_fFgik2yj9oYpV5mGc implements Consumer {
    public final r f$0;

    public _$$Lambda$r$uG2TmNqXH_fFgik2yj9oYpV5mGc(r owner) {
        this.f$0 = owner;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        r._lambda$uG2TmNqXH_fFgik2yj9oYpV5mGc(this.f$0, (q0) obj);
    }
}
