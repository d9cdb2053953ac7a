/*
 * Predicate on P values that returns the result of another static helper of z, which also gets the
 * captured z and a captured List.
 */
package com.android.tools.r8.dex;

import java.util.List;
import java.util.function.Predicate;

public final class _$$Lambda$z$wghHfg_XHAcigktBAXVqKG7yBOc implements Predicate {
    public final z f$0;
    public final List f$1;

    public _$$Lambda$z$wghHfg_XHAcigktBAXVqKG7yBOc(z owner, List list) {
        this.f$0 = owner;
        this.f$1 = list;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        // The List is shared by reference, so the outcome can change if the List changes between
        // tests.
        return z._lambda$wghHfg_XHAcigktBAXVqKG7yBOc(this.f$0, this.f$1, (P) obj);
    }
}
