/*
 * Consumer of b0 items that forwards each item, together with the captured r instance, to a static
 * helper of r.
 */
package com.android.tools.r8.dex;

import com.android.tools.r8.graph.b0;

import java.util.function.Consumer;

public final class _$$Lambda$r$xmWQWcMsBE2ExRzGouy5IW1P7lM implements Consumer {
    public final r f$0;

    public _$$Lambda$r$xmWQWcMsBE2ExRzGouy5IW1P7lM(r owner) {
        this.f$0 = owner;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        r._lambda$xmWQWcMsBE2ExRzGouy5IW1P7lM(this.f$0, (b0) obj);
    }
}
