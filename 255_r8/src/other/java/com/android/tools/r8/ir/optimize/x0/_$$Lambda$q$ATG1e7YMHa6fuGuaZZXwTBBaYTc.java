/*
 * Binds a q instance into a BiConsumer over (r0, List) pairs: accept casts both arguments and
 * passes them, after the instance, to a static helper on q.
 */
package com.android.tools.r8.ir.optimize.x0;

import com.android.tools.r8.graph.r0;

import java.util.List;
import java.util.function.BiConsumer;

public final class _$$Lambda$q$ATG1e7YMHa6fuGuaZZXwTBBaYTc implements BiConsumer {
    public final q f$0;

    public _$$Lambda$q$ATG1e7YMHa6fuGuaZZXwTBBaYTc(q outer) {
        this.f$0 = outer;
    }

    @Override // java.util.function.BiConsumer
    public final void accept(Object obj, Object obj2) {
        q._lambda$ATG1e7YMHa6fuGuaZZXwTBBaYTc(this.f$0, (r0) obj, (List) obj2);
    }
}
