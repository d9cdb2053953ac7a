/*
 * Comparator over graph.D values that delegates each comparison to a static helper of r, passing
 * the captured C1 first.
 */
package com.android.tools.r8.dex;

import com.android.tools.r8.graph.C1;

import java.util.Comparator;

public final class _$$Lambda$r$2hVbdzBhXy_mb8P_nF_2w5KWV8I implements Comparator {
    public final C1 f$0;

    public _$$Lambda$r$2hVbdzBhXy_mb8P_nF_2w5KWV8I(C1 source) {
        this.f$0 = source;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        // The helper's int sign decides the order, and both arguments are cast to D, so mixed
        // types throw ClassCastException.
        return r._lambda$2hVbdzBhXy_mb8P_nF_2w5KWV8I(this.f$0, (com.android.tools.r8.graph.D) obj,
                (com.android.tools.r8.graph.D) obj2);
    }
}
