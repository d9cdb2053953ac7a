/*
 * Binds an o0 into a Consumer of v1 values: accept casts its argument to v1 and passes it, after
 * the bound o0, to a static helper on u.
 */
package com.android.tools.r8.ir.optimize.x0;

import com.android.tools.r8.lambdas2.o0;
import com.android.tools.r8.lambdas2.v1;

import java.util.function.Consumer;

public final class _$$Lambda$u$STQr4cBd1yrn8L6VZtcSOB0fvjY implements Consumer {
    public final o0 f$0;

    public _$$Lambda$u$STQr4cBd1yrn8L6VZtcSOB0fvjY(o0 source) {
        this.f$0 = source;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        u._lambda$STQr4cBd1yrn8L6VZtcSOB0fvjY(this.f$0, (v1) obj);
    }
}
