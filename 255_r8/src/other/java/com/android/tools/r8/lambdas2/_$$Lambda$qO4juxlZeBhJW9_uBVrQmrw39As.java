/*
 * A Consumer that adds each accepted v1 item to a captured Set.
 */
package com.android.tools.r8.lambdas2;

import java.util.Set;
import java.util.function.Consumer;

public final class _$$Lambda$qO4juxlZeBhJW9_uBVrQmrw39As implements Consumer {
    public final Set f$0;

    public _$$Lambda$qO4juxlZeBhJW9_uBVrQmrw39As(Set set) {
        this.f$0 = set;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object item) {
        // Set.add ignores an item already present, so feeding duplicates leaves the Set unchanged;
        // the boolean it returns is dropped, and a non-v1 item throws ClassCastException.
        this.f$0.add((v1) item);
    }
}
