/*
 * ToIntFunction that maps each c0 value to an int through a static helper of r, passing the
 * captured r instance.
 */
package com.android.tools.r8.dex;

import com.android.tools.r8.graph.c0;

import java.util.function.ToIntFunction;

public final class _$$Lambda$r$Q8wVqJrGjeq_5fQchGLd_o3qHgY implements ToIntFunction {
    public final r f$0;

    public _$$Lambda$r$Q8wVqJrGjeq_5fQchGLd_o3qHgY(r owner) {
        this.f$0 = owner;
    }

    @Override // java.util.function.ToIntFunction
    public final int applyAsInt(Object obj) {
        // The int comes back without boxing, so it suits primitive streams and
        // Comparator.comparingInt.
        return r._lambda$Q8wVqJrGjeq_5fQchGLd_o3qHgY(this.f$0, (c0) obj);
    }
}
