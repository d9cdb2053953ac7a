package com.android.tools.r8.ir.optimize;

import java.util.Deque;
import java.util.function.Consumer;

/**
 * Consumer that hands each r0 to a static helper of I, together with the shared deque.
 */
public final class _$$Lambda$I$30JR_4yAqHH5MFbLw56Q1tNz5e8 implements Consumer {
    public final I f$0;
    public final Deque f$1;
    
    /**
     * The deque is shared, not copied, so whatever the helper adds to it stays visible to the
     * creator.
     */
    public _$$Lambda$I$30JR_4yAqHH5MFbLw56Q1tNz5e8(final I owner, final Deque deque) {
        this.f$0 = owner;
        this.f$1 = deque;
    }
    
    @Override
    public final void accept(final Object o) {
        I._lambda$30JR_4yAqHH5MFbLw56Q1tNz5e8(this.f$0, this.f$1, (com.android.tools.r8.graph.r0)o);
    }
}
