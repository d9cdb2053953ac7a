/*
 * Binds a j instance and a d0.a into a BiConsumer: accept casts its two arguments to n0 and a raw
 * Set, then passes the instance, the d0.a and both arguments, in that order, to a static helper on
 * j. Both bound references are final and fixed at construction.
 */
package com.android.tools.r8.ir.optimize.x0;

import com.android.tools.r8.graph.n0;
import com.android.tools.r8.s.a.a.b.d0;

import java.util.Set;
import java.util.function.BiConsumer;

public final class _$$Lambda$j$WBqLXpShG_bLGdpO9Zv0lH150P4 implements BiConsumer {
    public final j f$0;
    public final d0.a f$1;

    public _$$Lambda$j$WBqLXpShG_bLGdpO9Zv0lH150P4(j outer, d0.a collector) {
        this.f$0 = outer;
        this.f$1 = collector;
    }

    @Override // java.util.function.BiConsumer
    public final void accept(Object obj, Object obj2) {
        j._lambda$WBqLXpShG_bLGdpO9Zv0lH150P4(this.f$0, this.f$1, (n0) obj, (Set) obj2);
    }
}
