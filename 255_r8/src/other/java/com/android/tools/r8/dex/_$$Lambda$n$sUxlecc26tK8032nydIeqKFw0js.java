/*
 * Supplier whose get calls a static helper of n with the captured n instance and returns that
 * result, with nothing cached between calls.
 */
package com.android.tools.r8.dex;

import java.util.function.Supplier;

public final class _$$Lambda$n$sUxlecc26tK8032nydIeqKFw0js implements Supplier {
    public final n f$0;

    public _$$Lambda$n$sUxlecc26tK8032nydIeqKFw0js(n owner) {
        this.f$0 = owner;
    }

    @Override // java.util.function.Supplier
    public final Object get() {
        return n._lambda$sUxlecc26tK8032nydIeqKFw0js(this.f$0);
    }
}
