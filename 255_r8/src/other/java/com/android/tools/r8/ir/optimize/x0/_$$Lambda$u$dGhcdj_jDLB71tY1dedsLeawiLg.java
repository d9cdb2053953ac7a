/*
 * Binds an int, an H0 and an s0 into an IntPredicate: test passes the three bound values and its
 * own int argument to a static helper on u and returns that helper's boolean. Both int values stay
 * primitive, so neither is boxed.
 */
package com.android.tools.r8.ir.optimize.x0;

import com.android.tools.r8.lambdas2.s0;
import com.android.tools.r8.w.a.a.a.f.H0;

import java.util.function.IntPredicate;

public final class _$$Lambda$u$dGhcdj_jDLB71tY1dedsLeawiLg implements IntPredicate {
    public final int f$0;
    public final H0 f$1;
    public final s0 f$2;

    public _$$Lambda$u$dGhcdj_jDLB71tY1dedsLeawiLg(int index, H0 frame, s0 value) {
        this.f$0 = index;
        this.f$1 = frame;
        this.f$2 = value;
    }

    @Override // java.util.function.IntPredicate
    public final boolean test(int i) {
        return u._lambda$dGhcdj_jDLB71tY1dedsLeawiLg(this.f$0, this.f$1, this.f$2, i);
    }
}
