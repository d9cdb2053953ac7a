/*
 * Consumer that hands each accepted X to a static helper on Q with a captured Q and a shared Map;
 * every call sees the same map.
 */
package com.android.tools.r8.ir.optimize;

import java.util.Map;
import java.util.function.Consumer;

public final class _$$Lambda$Q$cCQhaPsITQQM354vVK77MIzC1ds implements Consumer {
    public final Q f$0;
    public final Map f$1;
    
    public _$$Lambda$Q$cCQhaPsITQQM354vVK77MIzC1ds(final Q owner, final Map map) {
        this.f$0 = owner;
        this.f$1 = map;
    }
    
    @Override
    public final void accept(final Object o) {
        Q._lambda$cCQhaPsITQQM354vVK77MIzC1ds(this.f$0, this.f$1, (com.android.tools.r8.lambdas2.X)o);
    }
}
