/*
 * Binds a q instance, an n0 and a Set into a Consumer of e0 values: accept passes the three bound
 * values, in constructor order, and then the cast argument to a static helper on q. The set is
 * stored by reference, so every call shares the caller's set.
 */
package com.android.tools.r8.ir.optimize.x0;

import com.android.tools.r8.graph.e0;
import com.android.tools.r8.graph.n0;

import java.util.Set;
import java.util.function.Consumer;

public final class _$$Lambda$q$IxenQ_B9Ne5aE5NqSByfVNVjJWw implements Consumer {
    public final q f$0;
    public final n0 f$1;
    public final Set f$2;

    public _$$Lambda$q$IxenQ_B9Ne5aE5NqSByfVNVjJWw(q outer, n0 receiver, Set set) {
        this.f$0 = outer;
        this.f$1 = receiver;
        this.f$2 = set;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        q._lambda$IxenQ_B9Ne5aE5NqSByfVNVjJWw(this.f$0, this.f$1, this.f$2, (e0) obj);
    }
}
