/*
 * Predicate on P values that returns the result of a static helper of z, which also gets the
 * captured z and a captured List.
 */
package com.android.tools.r8.dex;

import java.util.List;
import java.util.function.Predicate;

public final class _$$Lambda$z$fMAEzw8vMn2WAa5BM01V62QjZWg implements Predicate {
    public final z f$0;
    public final List f$1;

    public _$$Lambda$z$fMAEzw8vMn2WAa5BM01V62QjZWg(z owner, List list) {
        this.f$0 = owner;
        this.f$1 = list;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        // The same List goes to every test, so the outcome can change if the List changes between
        // calls.
        return z._lambda$fMAEzw8vMn2WAa5BM01V62QjZWg(this.f$0, this.f$1, (P) obj);
    }
}
