package com.android.tools.r8.ir.optimize;

import java.util.function.Consumer;

/**
 * Consumer that pairs each e0 with the captured E and passes both to a helper of I.
 */
public final class _$$Lambda$I$KFeggGAvcZ6OAnC3W4g4nFopWnU implements Consumer {
    public final I f$0;
    public final E f$1;
    
    public _$$Lambda$I$KFeggGAvcZ6OAnC3W4g4nFopWnU(final I owner, final E entry) {
        this.f$0 = owner;
        this.f$1 = entry;
    }
    
    @Override
    public final void accept(final Object o) {
        I._lambda$KFeggGAvcZ6OAnC3W4g4nFopWnU(this.f$0, this.f$1, (com.android.tools.r8.graph.e0)o);
    }
}
