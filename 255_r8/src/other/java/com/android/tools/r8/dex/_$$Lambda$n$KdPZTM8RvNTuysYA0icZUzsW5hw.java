/*
 * Supplier whose get calls a static helper of n with the captured n instance and returns that
 * result, with nothing cached between calls.
 */
package com.android.tools.r8.dex;

import java.util.function.Supplier;

public final class _$$Lambda$n$KdPZTM8RvNTuysYA0icZUzsW5hw implements Supplier {
    public final n f$0;

    public _$$Lambda$n$KdPZTM8RvNTuysYA0icZUzsW5hw(n owner) {
        this.f$0 = owner;
    }

    @Override // java.util.function.Supplier
    public final Object get() {
        return n._lambda$KdPZTM8RvNTuysYA0icZUzsW5hw(this.f$0);
    }
}
