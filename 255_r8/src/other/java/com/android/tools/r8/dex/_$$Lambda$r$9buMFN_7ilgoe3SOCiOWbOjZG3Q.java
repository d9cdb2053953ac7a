/*
 * Comparator over e0 values that delegates each comparison to a static helper of r, passing the
 * captured r instance.
 */
package com.android.tools.r8.dex;

import com.android.tools.r8.graph.e0;

import java.util.Comparator;

public final class _$$Lambda$r$9buMFN_7ilgoe3SOCiOWbOjZG3Q implements Comparator {
    public final r f$0;

    public _$$Lambda$r$9buMFN_7ilgoe3SOCiOWbOjZG3Q(r owner) {
        this.f$0 = owner;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        // Sorting with this comparator needs the helper to be consistent, or sorts such as TimSort
        // may throw IllegalArgumentException.
        return r._lambda$9buMFN_7ilgoe3SOCiOWbOjZG3Q(this.f$0, (e0) obj, (e0) obj2);
    }
}
