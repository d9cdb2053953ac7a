/*
 * Consumer of graph.C items that forwards each item, together with the captured r instance, to a
 * static helper of r.
 */
package com.android.tools.r8.dex;

import java.util.function.Consumer;

public final class _$$Lambda$r$XOck6Pk8nW2JiOXpSx9SvHj4UYU implements Consumer {
    public final r f$0;

    public _$$Lambda$r$XOck6Pk8nW2JiOXpSx9SvHj4UYU(r owner) {
        this.f$0 = owner;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        r._lambda$XOck6Pk8nW2JiOXpSx9SvHj4UYU(this.f$0, (com.android.tools.r8.graph.C) obj);
    }
}
