/*
 * Binds a J into a Predicate on l0 values: test casts its argument to l0 and returns the boolean a
 * static helper on q computes from the J and that argument.
 */
package com.android.tools.r8.ir.optimize.x0;

import com.android.tools.r8.graph.J;
import com.android.tools.r8.graph.l0;

import java.util.function.Predicate;

public final class _$$Lambda$q$Ap36TLBhxaL08fYy9qok5HofHVU implements Predicate {
    public final J f$0;

    public _$$Lambda$q$Ap36TLBhxaL08fYy9qok5HofHVU(J j) {
        this.f$0 = j;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        return q._lambda$Ap36TLBhxaL08fYy9qok5HofHVU(this.f$0, (l0) obj);
    }
}
