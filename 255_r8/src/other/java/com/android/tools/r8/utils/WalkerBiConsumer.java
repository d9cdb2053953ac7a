/*
 * Runs PathTree.Walker.walk for each name and node pair with a tracker, a flag and a deque
 * captured at construction.
 */
package com.android.tools.r8.utils;

import java.util.Deque;
import java.util.function.BiConsumer;

public final class WalkerBiConsumer implements BiConsumer {
    public final Tracker f$0;
    public final boolean f$1;
    /**
     * The deque is held by reference and shared by every call, so anything walk does to it is seen
     * by the next pair.
     */
    public final Deque f$2;

    public WalkerBiConsumer(Tracker tracker, boolean z, Deque deque) {
        this.f$0 = tracker;
        this.f$1 = z;
        this.f$2 = deque;
    }

    @Override // java.util.function.BiConsumer
    public final void accept(Object obj, Object obj2) {
        PathTree.Walker.walk(this.f$0, this.f$1, this.f$2, (String) obj, (PathTree.Node) obj2);
    }
}
