/*
 * Comparator whose compare casts both arguments to p.a and passes them, in order, with the
 * captured b instance to a static method of b, so the ordering rests entirely there.
 */
package com.android.tools.r8.lambdas;

import com.android.tools.r8.graph.p;

import java.util.Comparator;

public final class _$$Lambda$b$kI0EyOuS1wf0quK7Ae_WnGieC78 implements Comparator {
    public final b f$0;

    public _$$Lambda$b$kI0EyOuS1wf0quK7Ae_WnGieC78(b instance) {
        this.f$0 = instance;
    }

    @Override
    public final int compare(Object left, Object right) {
        return b._lambda$kI0EyOuS1wf0quK7Ae_WnGieC78(this.f$0, (p.a) left, (p.a) right);
    }
}
