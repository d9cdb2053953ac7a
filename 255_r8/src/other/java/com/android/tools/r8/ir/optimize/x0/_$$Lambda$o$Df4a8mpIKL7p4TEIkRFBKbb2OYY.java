/*
 * Binds two IdentityHashMap instances into a BiConsumer over pairs of j0 values: accept passes
 * both maps, in constructor order, then both cast arguments to a static helper on o. Those maps
 * compare keys by reference, not by equals, so only the identical object matches.
 */
package com.android.tools.r8.ir.optimize.x0;

import com.android.tools.r8.graph.j0;

import java.util.IdentityHashMap;
import java.util.function.BiConsumer;

public final class _$$Lambda$o$Df4a8mpIKL7p4TEIkRFBKbb2OYY implements BiConsumer {
    public final IdentityHashMap f$0;
    public final IdentityHashMap f$1;

    public _$$Lambda$o$Df4a8mpIKL7p4TEIkRFBKbb2OYY(IdentityHashMap identityHashMap, IdentityHashMap identityHashMap2) {
        this.f$0 = identityHashMap;
        this.f$1 = identityHashMap2;
    }

    @Override // java.util.function.BiConsumer
    public final void accept(Object obj, Object obj2) {
        o._lambda$Df4a8mpIKL7p4TEIkRFBKbb2OYY(this.f$0, this.f$1, (j0) obj, (j0) obj2);
    }
}
