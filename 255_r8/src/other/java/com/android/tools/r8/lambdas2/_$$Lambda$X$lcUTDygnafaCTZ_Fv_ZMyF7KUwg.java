/*
 * A BiConsumer bound to one X instance that passes each key and value pair to a static helper on
 * X.
 */
package com.android.tools.r8.lambdas2;

import java.util.function.BiConsumer;

public final class _$$Lambda$X$lcUTDygnafaCTZ_Fv_ZMyF7KUwg implements BiConsumer {
    public final X f$0;

    public _$$Lambda$X$lcUTDygnafaCTZ_Fv_ZMyF7KUwg(X owner) {
        this.f$0 = owner;
    }

    @Override // java.util.function.BiConsumer
    public final void accept(Object key, Object value) {
        // Both arguments are cast before the call, so a key that is not an Integer or a value that
        // is not a Long throws ClassCastException, while nulls pass the casts.
        X._lambda$lcUTDygnafaCTZ_Fv_ZMyF7KUwg(this.f$0, (Integer) key, (Long) value);
    }
}
