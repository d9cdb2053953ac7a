/*
 * Consumer of V.a items that forwards each item, together with the captured e instance, to a
 * static helper of d.
 */
package com.android.tools.r8.dex;

import com.android.tools.r8.w.a.a.a.h.V;

import java.util.function.Consumer;

public final class _$$Lambda$d$fnkJhiBzURJ6MlyN5UVtAI13Bzs implements Consumer {
    public final com.android.tools.r8.s.a.b.e f$0;

    public _$$Lambda$d$fnkJhiBzURJ6MlyN5UVtAI13Bzs(com.android.tools.r8.s.a.b.e target) {
        this.f$0 = target;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // The same e instance goes to every call, so any state the helper keeps in it carries over
        // between items.
        d._lambda$fnkJhiBzURJ6MlyN5UVtAI13Bzs(this.f$0, (V.a) obj);
    }
}
