/*
 * A Predicate that compares or relates each o0 value to one captured o0 reference through a static
 * helper on p.
 */
package com.android.tools.r8.lambdas2;

import java.util.function.Predicate;

public final class _$$Lambda$p$m_tviUvKFFQT2bTFIEHEeCldKZI implements Predicate {
    public final o0 f$0;

    public _$$Lambda$p$m_tviUvKFFQT2bTFIEHEeCldKZI(o0 reference) {
        this.f$0 = reference;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object value) {
        // Values that are not o0 throw ClassCastException at the cast; the helper's boolean is
        // returned directly.
        return p._lambda$m_tviUvKFFQT2bTFIEHEeCldKZI(this.f$0, (o0) value);
    }
}
