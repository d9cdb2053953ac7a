/*
 * An Iterable whose iterator call returns the result of o() on a captured X instance.
 */
package com.android.tools.r8.lambdas2;

import java.util.Iterator;

public final class _$$Lambda$aoVB2nmMrtTwTSziMHbRiulomv8 implements Iterable {
    public final X f$0;

    public _$$Lambda$aoVB2nmMrtTwTSziMHbRiulomv8(X owner) {
        this.f$0 = owner;
    }

    @Override // java.lang.Iterable
    public final Iterator iterator() {
        // The result of o() is cast to Iterator on each call, so any other runtime type throws
        // ClassCastException here.
        return (Iterator) this.f$0.o();
    }
}
