package com.android.tools.r8.ir.optimize;

import java.util.Deque;
import java.util.function.Consumer;

public final class _$$Lambda$I$XKVdOBPS8f_LD_6OyHqGK7tIGaw implements Consumer {
    public final I f$0;
    public final Deque f$1;
    
    public _$$Lambda$I$XKVdOBPS8f_LD_6OyHqGK7tIGaw(final I owner, final Deque deque) {
        this.f$0 = owner;
        this.f$1 = deque;
    }
    
    @Override
    public final void accept(final Object o) {
        I._lambda$XKVdOBPS8f_LD_6OyHqGK7tIGaw(this.f$0, this.f$1, (com.android.tools.r8.graph.r0)o);
    }
}
