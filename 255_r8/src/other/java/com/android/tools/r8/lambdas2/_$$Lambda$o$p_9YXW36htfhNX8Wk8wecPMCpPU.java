/*
 * An Iterable over an o instance and an o0 value; each iterator call asks another static helper on
 * o for a new Iterator.
 */
package com.android.tools.r8.lambdas2;

import java.util.Iterator;

public final class _$$Lambda$o$p_9YXW36htfhNX8Wk8wecPMCpPU implements Iterable {
    public final o f$0;
    public final o0 f$1;

    public _$$Lambda$o$p_9YXW36htfhNX8Wk8wecPMCpPU(o owner, o0 value) {
        this.f$0 = owner;
        this.f$1 = value;
    }

    @Override // java.lang.Iterable
    public final Iterator iterator() {
        // Nothing is cached, so each loop gets whatever this helper returns for the two captured
        // values at that moment.
        return o._lambda$p_9YXW36htfhNX8Wk8wecPMCpPU(this.f$0, this.f$1);
    }
}
