/*
 * ObjIntConsumer that forwards each M1 and its int to a static helper on Q, together with the B1.j
 * captured at construction.
 */
package com.android.tools.r8.ir.optimize;

import com.android.tools.r8.graph.M1;

import java.util.function.ObjIntConsumer;

public final class _$$Lambda$Q$_ydxneJu8hxI7CiYutBnWcFy25g implements ObjIntConsumer {
    public final com.android.tools.r8.utils.B1.j f$0;
    
    public _$$Lambda$Q$_ydxneJu8hxI7CiYutBnWcFy25g(final com.android.tools.r8.utils.B1.j consumer) {
        this.f$0 = consumer;
    }
    
    @Override
    public final void accept(final Object o, final int n) {
        Q._lambda$_ydxneJu8hxI7CiYutBnWcFy25g(this.f$0, (M1)o, n);
    }
}
