/*
 * A Supplier bound to one G0 instance; each get call reruns the static helper on G0 with it, and
 * nothing is cached here between calls.
 */
package com.android.tools.r8.lambdas2;

import java.util.function.Supplier;

public final class _$$Lambda$G0$3j3HnkE6DNASj2Kyx4eBqWg01Y8 implements Supplier {
    public final G0 f$0;

    public _$$Lambda$G0$3j3HnkE6DNASj2Kyx4eBqWg01Y8(G0 owner) {
        this.f$0 = owner;
    }

    @Override // java.util.function.Supplier
    public final Object get() {
        return G0._lambda$3j3HnkE6DNASj2Kyx4eBqWg01Y8(this.f$0);
    }
}
