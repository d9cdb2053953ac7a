/*
 * Comparator over n0 values that delegates each comparison to a static helper of P.c, passing the
 * captured Map.
 */
package com.android.tools.r8.dex;

import com.android.tools.r8.graph.n0;

import java.util.Comparator;
import java.util.Map;

public final class _$$Lambda$P$c$QH1hdby1KKW5VZanIowi_oqefRQ implements Comparator {
    public final Map f$0;

    public _$$Lambda$P$c$QH1hdby1KKW5VZanIowi_oqefRQ(Map map) {
        this.f$0 = map;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        // The result depends on the Map's contents at compare time, so changing the Map during a
        // sort can give an inconsistent order.
        return P.c._lambda$QH1hdby1KKW5VZanIowi_oqefRQ(this.f$0, (n0) obj, (n0) obj2);
    }
}
