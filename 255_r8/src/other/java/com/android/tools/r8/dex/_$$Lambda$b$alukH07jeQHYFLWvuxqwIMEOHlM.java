/*
 * Consumer of n0 items that forwards each item, together with the captured b.b_2 instance, to a
 * static helper of b.
 */
package com.android.tools.r8.dex;

import com.android.tools.r8.graph.n0;

import java.util.function.Consumer;

public final class _$$Lambda$b$alukH07jeQHYFLWvuxqwIMEOHlM implements Consumer {
    public final b.b_2 f$0;

    public _$$Lambda$b$alukH07jeQHYFLWvuxqwIMEOHlM(b.b_2 target) {
        this.f$0 = target;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // Each accepted item goes with the same b.b_2 object, so any state the helper keeps there
        // builds up across items.
        b._lambda$alukH07jeQHYFLWvuxqwIMEOHlM(this.f$0, (n0) obj);
    }
}
