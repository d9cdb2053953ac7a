/*
 * Adds each accepted value to the stored list.
 */
package com.android.tools.r8.utils;

import java.util.List;
import java.util.function.Consumer;

public final class ListAdder implements Consumer {
    public final List f$0;

    public ListAdder(List list) {
        this.f$0 = list;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // An unmodifiable list throws UnsupportedOperationException here.
        this.f$0.add(obj);
    }
}
