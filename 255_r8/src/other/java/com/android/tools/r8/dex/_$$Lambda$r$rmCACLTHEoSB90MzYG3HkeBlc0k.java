/*
 * Consumer of graph.B items that forwards each item, together with the captured r instance, to a
 * static helper of r.
 */
package com.android.tools.r8.dex;

import java.util.function.Consumer;

public final class _$$Lambda$r$rmCACLTHEoSB90MzYG3HkeBlc0k implements Consumer {
    public final r f$0;

    public _$$Lambda$r$rmCACLTHEoSB90MzYG3HkeBlc0k(r owner) {
        this.f$0 = owner;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        r._lambda$rmCACLTHEoSB90MzYG3HkeBlc0k(this.f$0, (com.android.tools.r8.graph.B) obj);
    }
}
