/*
 * A Consumer that holds a Z0 instance and a Set and passes both, with each v1 item, to a static
 * helper on Z0.
 */
package com.android.tools.r8.lambdas2;

import java.util.Set;
import java.util.function.Consumer;

public final class _$$Lambda$Z0$N1scSKMKqHKRGyFnRb7AkoUtHPg implements Consumer {
    public final Z0 f$0;
    public final Set f$1;

    public _$$Lambda$Z0$N1scSKMKqHKRGyFnRb7AkoUtHPg(Z0 owner, Set set) {
        this.f$0 = owner;
        this.f$1 = set;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object item) {
        // The same Set object is passed on every call, so whatever the helper does with it carries
        // over from one item to the next.
        Z0._lambda$N1scSKMKqHKRGyFnRb7AkoUtHPg(this.f$0, this.f$1, (v1) item);
    }
}
