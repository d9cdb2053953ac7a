/*
 * Function that looks up each J1 key in the captured Map and returns the mapped value cast to
 * String.
 */
package com.android.tools.r8.dex;

import com.android.tools.r8.graph.J1;

import java.util.Map;
import java.util.function.Function;

public final class _$$Lambda$8Kc_U947jnWUPeGeX1aCtXoMDLE implements Function {
    public final Map f$0;

    public _$$Lambda$8Kc_U947jnWUPeGeX1aCtXoMDLE(Map map) {
        this.f$0 = map;
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        // Under the standard Map contract an absent key gives null, and a non-String value fails
        // the cast.
        return (String) this.f$0.get((J1) obj);
    }
}
