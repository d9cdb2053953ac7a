/*
 * h1 implementation that forwards each accepted item, cast to n0, with the captured b instance to
 * a static helper of b.
 */
package com.android.tools.r8.dex;

import com.android.tools.r8.graph.n0;
import com.android.tools.r8.utils.h1;

public final class _$$Lambda$b$6AdYjDkbob8PuWqftnpPAzfaC_s implements h1 {
    public final b f$0;

    public _$$Lambda$b$6AdYjDkbob8PuWqftnpPAzfaC_s(b owner) {
        this.f$0 = owner;
    }

    @Override
    public final void accept(Object obj) {
        // A non-n0 argument fails the cast with ClassCastException before the helper runs.
        b._lambda$6AdYjDkbob8PuWqftnpPAzfaC_s(this.f$0, (n0) obj);
    }
}
