/*
 * Appends each accepted value to the tail of the stored deque.
 */
package com.android.tools.r8.utils;

import java.util.Deque;
import java.util.function.Consumer;

public final class DequeAdder implements Consumer {
    public final Deque f$0;

    public DequeAdder(Deque deque) {
        this.f$0 = deque;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // A capacity-limited deque that is full throws IllegalStateException here.
        this.f$0.addLast(obj);
    }
}
