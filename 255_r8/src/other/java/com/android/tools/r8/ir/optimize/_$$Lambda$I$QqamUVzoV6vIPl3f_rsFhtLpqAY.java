package com.android.tools.r8.ir.optimize;

import java.util.Deque;
import java.util.function.Consumer;

public final class _$$Lambda$I$QqamUVzoV6vIPl3f_rsFhtLpqAY implements Consumer {
    public final I f$0;
    public final Deque f$1;
    
    public _$$Lambda$I$QqamUVzoV6vIPl3f_rsFhtLpqAY(final I owner, final Deque deque) {
        this.f$0 = owner;
        this.f$1 = deque;
    }
    
    @Override
    public final void accept(final Object o) {
        I._lambda$QqamUVzoV6vIPl3f_rsFhtLpqAY(this.f$0, this.f$1, (com.android.tools.r8.graph.r0)o);
    }
}
