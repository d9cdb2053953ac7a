/*
 * Consumer of n0 items that forwards each item, together with the captured r instance, to yet
 * another static helper of r.
 */
package com.android.tools.r8.dex;

import com.android.tools.r8.graph.n0;

import java.util.function.Consumer;

public final class _$$Lambda$r$N1LJk_NhxhXQFEhgBXy5IL345xY implements Consumer {
    public final r f$0;

    public _$$Lambda$r$N1LJk_NhxhXQFEhgBXy5IL345xY(r owner) {
        this.f$0 = owner;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        r._lambda$N1LJk_NhxhXQFEhgBXy5IL345xY(this.f$0, (n0) obj);
    }
}
