/*
 * An Iterable built from three captured values; each iterator call asks the static helper on O for
 * a new Iterator.
 */
package com.android.tools.r8.lambdas2;

import java.util.Iterator;

public final class _$$Lambda$O$kqMZ7xH_L3mxVLgiGPmMBr9JLps implements Iterable {
    public final O f$0;
    public final o f$1;
    public final P f$2;

    public _$$Lambda$O$kqMZ7xH_L3mxVLgiGPmMBr9JLps(O owner, o element, P extra) {
        this.f$0 = owner;
        this.f$1 = element;
        this.f$2 = extra;
    }

    @Override // java.lang.Iterable
    public final Iterator iterator() {
        // Nothing is stored between calls, so every loop over this Iterable gets whatever the
        // helper returns at that moment, built from the same three values.
        return O._lambda$kqMZ7xH_L3mxVLgiGPmMBr9JLps(this.f$0, this.f$1, this.f$2);
    }
}
