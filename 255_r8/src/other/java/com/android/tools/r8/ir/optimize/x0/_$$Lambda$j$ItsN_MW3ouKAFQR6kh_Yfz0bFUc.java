/*
 * Binds an m0.a entry into a Consumer: accept casts each argument to K1 and hands it, after the
 * bound entry, to a static helper on j. A non-K1 argument fails the cast with ClassCastException.
 */
package com.android.tools.r8.ir.optimize.x0;

import com.android.tools.r8.graph.K1;
import com.android.tools.r8.shaking.m0;

import java.util.function.Consumer;

public final class _$$Lambda$j$ItsN_MW3ouKAFQR6kh_Yfz0bFUc implements Consumer {
    public final m0.a f$0;

    public _$$Lambda$j$ItsN_MW3ouKAFQR6kh_Yfz0bFUc(m0.a entry) {
        this.f$0 = entry;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        j._lambda$ItsN_MW3ouKAFQR6kh_Yfz0bFUc(this.f$0, (K1) obj);
    }
}
