/*
 * Predicate that binds a b instance and an int at construction; test passes both, plus the
 * argument cast to p.a, to a static method of b and returns its boolean.
 */
package com.android.tools.r8.lambdas;

import com.android.tools.r8.graph.p;

import java.util.function.Predicate;

public final class _$$Lambda$b$aDNLxIlc_UgCZQS7HlWTA_MIyNU implements Predicate {
    public final b f$0;
    public final int f$1;

    public _$$Lambda$b$aDNLxIlc_UgCZQS7HlWTA_MIyNU(b instance, int i) {
        this.f$0 = instance;
        this.f$1 = i;
    }

    @Override
    public final boolean test(Object value) {
        return b._lambda$aDNLxIlc_UgCZQS7HlWTA_MIyNU(this.f$0, this.f$1, (p.a) value);
    }
}
