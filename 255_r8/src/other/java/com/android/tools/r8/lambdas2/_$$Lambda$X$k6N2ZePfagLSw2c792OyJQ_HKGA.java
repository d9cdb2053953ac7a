/*
 * An Iterable that keeps an X instance and a Predicate and asks a static helper on X for a new
 * Iterator on each iterator call.
 */
package com.android.tools.r8.lambdas2;

import java.util.Iterator;
import java.util.function.Predicate;

public final class _$$Lambda$X$k6N2ZePfagLSw2c792OyJQ_HKGA implements Iterable {
    public final X f$0;
    public final Predicate f$1;

    public _$$Lambda$X$k6N2ZePfagLSw2c792OyJQ_HKGA(X owner, Predicate predicate) {
        this.f$0 = owner;
        this.f$1 = predicate;
    }

    @Override // java.lang.Iterable
    public final Iterator iterator() {
        // Nothing is cached, so each loop over this Iterable gets a fresh Iterator from the helper
        // built from the same X instance and Predicate.
        return X._lambda$k6N2ZePfagLSw2c792OyJQ_HKGA(this.f$0, this.f$1);
    }
}
