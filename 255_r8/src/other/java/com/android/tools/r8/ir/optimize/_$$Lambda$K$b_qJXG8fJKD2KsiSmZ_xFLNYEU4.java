/*
 * Callable that binds a K and an n0 at construction; call returns whatever the static helper on K
 * produces for them, and unchecked exceptions from the helper pass out of call.
 */
package com.android.tools.r8.ir.optimize;

import java.util.concurrent.Callable;

public final class _$$Lambda$K$b_qJXG8fJKD2KsiSmZ_xFLNYEU4 implements Callable {
    public final K f$0;
    public final com.android.tools.r8.graph.n0 f$1;
    
    public _$$Lambda$K$b_qJXG8fJKD2KsiSmZ_xFLNYEU4(final K owner, final com.android.tools.r8.graph.n0 clazz) {
        this.f$0 = owner;
        this.f$1 = clazz;
    }
    
    @Override
    public final Object call() {
        return K._lambda$b_qJXG8fJKD2KsiSmZ_xFLNYEU4(this.f$0, this.f$1);
    }
}
