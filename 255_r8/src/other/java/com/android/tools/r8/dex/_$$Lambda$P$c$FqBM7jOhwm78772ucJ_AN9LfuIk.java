/*
 * Consumer of r0 items that forwards each item, together with three captured values (a P.c
 * instance, a P and a Set), to a static helper of P.c.
 */
package com.android.tools.r8.dex;

import com.android.tools.r8.graph.r0;

import java.util.Set;
import java.util.function.Consumer;

public final class _$$Lambda$P$c$FqBM7jOhwm78772ucJ_AN9LfuIk implements Consumer {
    public final P.c f$0;
    public final P f$1;
    public final Set f$2;

    public _$$Lambda$P$c$FqBM7jOhwm78772ucJ_AN9LfuIk(P.c target, P p, Set set) {
        this.f$0 = target;
        this.f$1 = p;
        this.f$2 = set;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // The same Set instance goes to every call, so any change the helper makes to it builds up
        // across items.
        P.c._lambda$FqBM7jOhwm78772ucJ_AN9LfuIk(this.f$0, this.f$1, this.f$2, (r0) obj);
    }
}
