/*
 * Function that casts each input to J and returns the result of a separate static helper on I,
 * called with the captured I; a non-J input fails with ClassCastException.
 */
package com.android.tools.r8.ir.optimize;

import java.util.function.Function;

public final class _$$Lambda$I$RttktBgL0qxFRA3TQVs14J90YoA implements Function {
    public final I f$0;
    
    public _$$Lambda$I$RttktBgL0qxFRA3TQVs14J90YoA(final I owner) {
        this.f$0 = owner;
    }
    
    @Override
    public final Object apply(final Object o) {
        return I._lambda$RttktBgL0qxFRA3TQVs14J90YoA(this.f$0, (com.android.tools.r8.graph.J)o);
    }
}
