/*
 * n0.b implementation whose a method maps an n0 value to a long by calling a static helper of n
 * with a captured Long.
 */
package com.android.tools.r8.dex;

import com.android.tools.r8.graph.n0;

public final class _$$Lambda$n$qIx1Yd20r82EA4URcYBaEuDmK4Q implements n0.b {
    public final Long f$0;

    public _$$Lambda$n$qIx1Yd20r82EA4URcYBaEuDmK4Q(Long value) {
        this.f$0 = value;
    }

    @Override // com.android.tools.r8.graph.n0.b
    public final long a(n0 programClass) {
        // The Long is passed boxed, so a null captured value reaches the helper as null rather
        // than failing here.
        return n._lambda$qIx1Yd20r82EA4URcYBaEuDmK4Q(this.f$0, programClass);
    }
}
