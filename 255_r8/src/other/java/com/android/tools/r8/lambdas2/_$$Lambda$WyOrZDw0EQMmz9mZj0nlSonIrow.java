/*
 * A Function that maps an Integer position to the element stored there in a captured List.
 */
package com.android.tools.r8.lambdas2;

import java.util.List;
import java.util.function.Function;

public final class _$$Lambda$WyOrZDw0EQMmz9mZj0nlSonIrow implements Function {
    public final List f$0;

    public _$$Lambda$WyOrZDw0EQMmz9mZj0nlSonIrow(List list) {
        this.f$0 = list;
    }

    @Override // java.util.function.Function
    public final Object apply(Object index) {
        // Unboxing a null index throws NullPointerException, and List.get throws
        // IndexOutOfBoundsException outside 0 to size minus one; with a list of three, index 2 is
        // the last valid one.
        return (o) this.f$0.get((Integer) index);
    }
}
