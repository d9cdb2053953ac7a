/*
 * Comparator over c0 values that delegates each comparison to a static helper of r, passing the
 * captured r instance.
 */
package com.android.tools.r8.dex;

import com.android.tools.r8.graph.c0;

import java.util.Comparator;

public final class _$$Lambda$r$mgRcgs96gYcycfD5PXiarbZ6fSE implements Comparator {
    public final r f$0;

    public _$$Lambda$r$mgRcgs96gYcycfD5PXiarbZ6fSE(r owner) {
        this.f$0 = owner;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        // The helper's int sign decides the order, and both arguments must be c0 or the cast
        // throws.
        return r._lambda$mgRcgs96gYcycfD5PXiarbZ6fSE(this.f$0, (c0) obj, (c0) obj2);
    }
}
