/*
 * Adapts an n0 to the J.a callback: every a(i, value) call is passed, with both arguments
 * unchanged, to the b method of the n0 given at construction.
 */
package com.android.tools.r8.ir.optimize.x0;

import com.android.tools.r8.graph.J;
import com.android.tools.r8.graph.c0;
import com.android.tools.r8.graph.n0;

public final class _$$Lambda$TP34KQ72xOxIzPxofUjTdBlCFx4 implements J.a {
    public final n0 f$0;

    public _$$Lambda$TP34KQ72xOxIzPxofUjTdBlCFx4(n0 receiver) {
        this.f$0 = receiver;
    }

    @Override // com.android.tools.r8.graph.J.a
    public final void a(int i, c0 value) {
        this.f$0.b(i, value);
    }
}
