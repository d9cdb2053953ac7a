/*
 * Consumer that passes each J it accepts to a static helper on I, together with a captured I, a
 * List and an ExecutorService, in that order, so all three are shared by every call.
 */
package com.android.tools.r8.ir.optimize;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

public final class _$$Lambda$I$55Nfi_SPL6TBLoR3zYCnanwp2tE implements Consumer {
    public final I f$0;
    /**
     * Declared ahead of f$1, but declaration order has no effect: the constructor and accept each
     * pair every field with its parameter by name.
     */
    public final ExecutorService f$2;
    public final List f$1;
    
    public _$$Lambda$I$55Nfi_SPL6TBLoR3zYCnanwp2tE(final I owner, final List result, final ExecutorService executor) {
        this.f$0 = owner;
        this.f$1 = result;
        this.f$2 = executor;
    }
    
    @Override
    public final void accept(final Object o) {
        I._lambda$55Nfi_SPL6TBLoR3zYCnanwp2tE(this.f$0, this.f$1, this.f$2, (com.android.tools.r8.graph.J)o);
    }
}
