/*
 * Predicate on P values that returns the result of a static helper of z, which also gets the
 * captured z and a captured Set.
 */
package com.android.tools.r8.dex;

import java.util.Set;
import java.util.function.Predicate;

public final class _$$Lambda$z$kyoul4SaBQN_5mcSE_mPTUBm59Y implements Predicate {
    public final z f$0;
    public final Set f$1;

    public _$$Lambda$z$kyoul4SaBQN_5mcSE_mPTUBm59Y(z owner, Set set) {
        this.f$0 = owner;
        this.f$1 = set;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        // The same Set goes to every test, so the outcome can change if the Set changes between
        // calls.
        return z._lambda$kyoul4SaBQN_5mcSE_mPTUBm59Y(this.f$0, this.f$1, (P) obj);
    }
}
