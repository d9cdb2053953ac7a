/*
 * Binds a Set into a Consumer of m0.a values: accept passes the set and each cast element to a
 * static helper on j. The constructor stores the caller's set reference without copying it.
 */
package com.android.tools.r8.ir.optimize.x0;

import com.android.tools.r8.shaking.m0;

import java.util.Set;
import java.util.function.Consumer;

public final class _$$Lambda$j$jXlE8R8oiM99hBjLXXyqEXHJNsY implements Consumer {
    public final Set f$0;

    public _$$Lambda$j$jXlE8R8oiM99hBjLXXyqEXHJNsY(Set set) {
        this.f$0 = set;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        j._lambda$jXlE8R8oiM99hBjLXXyqEXHJNsY(this.f$0, (m0.a) obj);
    }
}
