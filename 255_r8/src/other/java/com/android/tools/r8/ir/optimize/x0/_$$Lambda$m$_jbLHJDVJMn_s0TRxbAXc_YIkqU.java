/*
 * Wraps a Consumer as a Consumer of l values: accept casts each argument to l and gives it, with
 * the wrapped Consumer, to a static helper on m.
 */
package com.android.tools.r8.ir.optimize.x0;

import java.util.function.Consumer;

public final class _$$Lambda$m$_jbLHJDVJMn_s0TRxbAXc_YIkqU implements Consumer {
    public final Consumer f$0;

    public _$$Lambda$m$_jbLHJDVJMn_s0TRxbAXc_YIkqU(Consumer consumer) {
        this.f$0 = consumer;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        m._lambda$_jbLHJDVJMn_s0TRxbAXc_YIkqU(this.f$0, (l) obj);
    }
}
