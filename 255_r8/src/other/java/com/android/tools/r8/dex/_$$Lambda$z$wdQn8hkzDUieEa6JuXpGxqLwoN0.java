/*
 * Predicate on P values that returns the result of another static helper of z, which also gets the
 * captured z and a captured Set.
 */
package com.android.tools.r8.dex;

import java.util.Set;
import java.util.function.Predicate;

public final class _$$Lambda$z$wdQn8hkzDUieEa6JuXpGxqLwoN0 implements Predicate {
    public final z f$0;
    public final Set f$1;

    public _$$Lambda$z$wdQn8hkzDUieEa6JuXpGxqLwoN0(z owner, Set set) {
        this.f$0 = owner;
        this.f$1 = set;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        // The Set is shared by reference, so the outcome can change if the Set changes between
        // tests.
        return z._lambda$wdQn8hkzDUieEa6JuXpGxqLwoN0(this.f$0, this.f$1, (P) obj);
    }
}
