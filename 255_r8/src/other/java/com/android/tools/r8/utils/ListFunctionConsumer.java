/*
 * Hands every accepted value, along with the stored list and function, to IterableUtils.addMapped.
 */
package com.android.tools.r8.utils;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

public final class ListFunctionConsumer implements Consumer {
    public final List f$0;
    /**
     * The list is kept by reference, so whatever addMapped puts in it is seen by the code that
     * built this consumer.
     */
    public final Function f$1;

    public ListFunctionConsumer(List list, Function function) {
        this.f$0 = list;
        this.f$1 = function;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        IterableUtils.addMapped(this.f$0, this.f$1, obj);
    }
}
