/*
 * Comparator over graph.B values that delegates each comparison to a static helper of r, passing
 * the captured r instance.
 */
package com.android.tools.r8.dex;

import java.util.Comparator;

public final class _$$Lambda$r$_f1_igZIcFBG1P5b7McfJcfv5zE implements Comparator {
    public final r f$0;

    public _$$Lambda$r$_f1_igZIcFBG1P5b7McfJcfv5zE(r owner) {
        this.f$0 = owner;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        // Both arguments are cast to B before the call, and the helper's int sign decides which
        // comes first.
        return r._lambda$_f1_igZIcFBG1P5b7McfJcfv5zE(this.f$0, (com.android.tools.r8.graph.B) obj,
                (com.android.tools.r8.graph.B) obj2);
    }
}
