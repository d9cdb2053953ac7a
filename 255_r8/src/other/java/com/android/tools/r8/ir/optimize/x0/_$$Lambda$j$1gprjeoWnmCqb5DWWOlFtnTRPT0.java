/*
 * Binds an m0.a entry into a Consumer: accept casts each argument to M1 and hands it, after the
 * bound entry, to a static helper on j. A non-M1 argument fails the cast with ClassCastException.
 */
package com.android.tools.r8.ir.optimize.x0;

import com.android.tools.r8.graph.M1;
import com.android.tools.r8.shaking.m0;

import java.util.function.Consumer;

public final class _$$Lambda$j$1gprjeoWnmCqb5DWWOlFtnTRPT0 implements Consumer {
    public final m0.a f$0;

    public _$$Lambda$j$1gprjeoWnmCqb5DWWOlFtnTRPT0(m0.a entry) {
        this.f$0 = entry;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        j._lambda$1gprjeoWnmCqb5DWWOlFtnTRPT0(this.f$0, (M1) obj);
    }
}
