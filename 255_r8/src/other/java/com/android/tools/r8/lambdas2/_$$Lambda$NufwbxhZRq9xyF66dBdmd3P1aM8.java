/*
 * A Consumer that inserts each accepted item into a list through a captured ListIterator.
 */
package com.android.tools.r8.lambdas2;

import java.util.ListIterator;
import java.util.function.Consumer;

public final class _$$Lambda$NufwbxhZRq9xyF66dBdmd3P1aM8 implements Consumer {
    public final ListIterator f$0;

    public _$$Lambda$NufwbxhZRq9xyF66dBdmd3P1aM8(ListIterator iterator) {
        this.f$0 = iterator;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object item) {
        // ListIterator.add places the item just before the cursor, so successive items keep their
        // arrival order; a list that does not support add makes this throw.
        this.f$0.add((o) item);
    }
}
