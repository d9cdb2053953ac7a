/*
 * An Iterable built from an o instance and an o0 value; each iterator call asks a static helper on
 * o for a new Iterator.
 */
package com.android.tools.r8.lambdas2;

import java.util.Iterator;

public final class _$$Lambda$o$NePE5FgojTQT5_HXKvvGo0XoRs0 implements Iterable {
    public final o f$0;
    public final o0 f$1;

    public _$$Lambda$o$NePE5FgojTQT5_HXKvvGo0XoRs0(o owner, o0 value) {
        this.f$0 = owner;
        this.f$1 = value;
    }

    @Override // java.lang.Iterable
    public final Iterator iterator() {
        // The helper runs again on each call with the same two captured values, so nothing is
        // reused between loops.
        return o._lambda$NePE5FgojTQT5_HXKvvGo0XoRs0(this.f$0, this.f$1);
    }
}
