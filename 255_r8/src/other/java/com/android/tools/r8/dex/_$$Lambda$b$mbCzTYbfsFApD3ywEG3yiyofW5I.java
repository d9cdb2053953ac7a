/*
 * Callable that defers a call to a static helper of b with a captured b and P, and returns that
 * helper's result.
 */
package com.android.tools.r8.dex;

import java.util.concurrent.Callable;

public final class _$$Lambda$b$mbCzTYbfsFApD3ywEG3yiyofW5I implements Callable {
    public final b f$0;
    public final P f$1;

    public _$$Lambda$b$mbCzTYbfsFApD3ywEG3yiyofW5I(b owner, P p) {
        this.f$0 = owner;
        this.f$1 = p;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        // The work happens only when call runs, on the calling thread, and helper exceptions
        // propagate from call.
        return b._lambda$mbCzTYbfsFApD3ywEG3yiyofW5I(this.f$0, this.f$1);
    }
}
