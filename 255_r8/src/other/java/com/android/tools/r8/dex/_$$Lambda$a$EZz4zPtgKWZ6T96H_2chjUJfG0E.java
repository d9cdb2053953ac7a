/*
 * Function that maps each String through a static helper of a, passing the captured a instance
 * first.
 */
package com.android.tools.r8.dex;

import java.util.function.Function;

public final class _$$Lambda$a$EZz4zPtgKWZ6T96H_2chjUJfG0E implements Function {
    public final a f$0;

    public _$$Lambda$a$EZz4zPtgKWZ6T96H_2chjUJfG0E(a target) {
        this.f$0 = target;
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        // The argument is cast to String, so any other type throws ClassCastException here.
        return a._lambda$EZz4zPtgKWZ6T96H_2chjUJfG0E(this.f$0, (String) obj);
    }
}
