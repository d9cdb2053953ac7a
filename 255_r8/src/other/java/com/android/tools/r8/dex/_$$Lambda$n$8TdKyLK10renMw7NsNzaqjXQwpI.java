/*
 * Supplier whose get calls a static helper of n with the captured n instance and returns that
 * result, with nothing cached between calls.
 */
package com.android.tools.r8.dex;

import java.util.function.Supplier;

public final class _$$Lambda$n$8TdKyLK10renMw7NsNzaqjXQwpI implements Supplier {
    public final n f$0;

    public _$$Lambda$n$8TdKyLK10renMw7NsNzaqjXQwpI(n owner) {
        this.f$0 = owner;
    }

    @Override // java.util.function.Supplier
    public final Object get() {
        return n._lambda$8TdKyLK10renMw7NsNzaqjXQwpI(this.f$0);
    }
}
