/*
 * A BiConsumer that carries five values fixed at construction and hands them, with each r0 and o
 * pair, to a static helper on q.
 */
package com.android.tools.r8.lambdas2;

import java.util.Set;
import java.util.function.BiConsumer;

public final class _$$Lambda$q$efCDCtYZFLINrOv9ggEVCgLXMis implements BiConsumer {
    public final Set f$0;
    public final com.android.tools.r8.graph.j f$1;
    public final X f$2;
    public final o f$3;
    public final Set f$4;

    /**
     * The two Set arguments are kept apart and passed in this order; the same Set objects are
     * reused on every call, so changes the helper makes to them carry over between pairs.
     */
    public _$$Lambda$q$efCDCtYZFLINrOv9ggEVCgLXMis(Set firstSet, com.android.tools.r8.graph.j graphData, X owner, o element, Set secondSet) {
        this.f$0 = firstSet;
        this.f$1 = graphData;
        this.f$2 = owner;
        this.f$3 = element;
        this.f$4 = secondSet;
    }

    @Override // java.util.function.BiConsumer
    public final void accept(Object candidate, Object value) {
        // Both arguments are cast first, so a first argument that is not r0 or a second that is
        // not o throws ClassCastException before the helper runs; nulls pass the casts.
        q._lambda$efCDCtYZFLINrOv9ggEVCgLXMis(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, (com.android.tools.r8.graph.r0) candidate, (o) value);
    }
}
