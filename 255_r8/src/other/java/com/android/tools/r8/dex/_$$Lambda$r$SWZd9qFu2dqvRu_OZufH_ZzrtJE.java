/*
 * ToIntFunction that maps each e0 value to an int through a static helper of r, passing the
 * captured r instance.
 */
package com.android.tools.r8.dex;

import com.android.tools.r8.graph.e0;

import java.util.function.ToIntFunction;

public final class _$$Lambda$r$SWZd9qFu2dqvRu_OZufH_ZzrtJE implements ToIntFunction {
    public final r f$0;

    public _$$Lambda$r$SWZd9qFu2dqvRu_OZufH_ZzrtJE(r owner) {
        this.f$0 = owner;
    }

    @Override // java.util.function.ToIntFunction
    public final int applyAsInt(Object obj) {
        // The helper's int is returned directly, and a non-e0 argument throws ClassCastException
        // before the call.
        return r._lambda$SWZd9qFu2dqvRu_OZufH_ZzrtJE(this.f$0, (e0) obj);
    }
}
