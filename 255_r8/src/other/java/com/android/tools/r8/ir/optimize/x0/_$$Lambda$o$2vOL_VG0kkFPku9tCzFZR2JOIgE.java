/*
 * Binds a StringBuilder into a BiConsumer over (j0, Set) pairs: accept passes the builder and both
 * cast arguments to a static helper on o. Every call works on the same builder the caller holds.
 */
package com.android.tools.r8.ir.optimize.x0;

import com.android.tools.r8.graph.j0;

import java.util.Set;
import java.util.function.BiConsumer;

public final class _$$Lambda$o$2vOL_VG0kkFPku9tCzFZR2JOIgE implements BiConsumer {
    public final StringBuilder f$0;

    public _$$Lambda$o$2vOL_VG0kkFPku9tCzFZR2JOIgE(StringBuilder sb) {
        this.f$0 = sb;
    }

    @Override // java.util.function.BiConsumer
    public final void accept(Object obj, Object obj2) {
        o._lambda$2vOL_VG0kkFPku9tCzFZR2JOIgE(this.f$0, (j0) obj, (Set) obj2);
    }
}
