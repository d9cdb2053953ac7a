/*
 * Consumer of q0 items that forwards each item, together with the captured r instance, to a static
 * helper of r.
 */
package com.android.tools.r8.dex;

import com.android.tools.r8.graph.q0;

import java.util.function.Consumer;

public final class _$$Lambda$r$rD_VbjMxb1nUNZWAGwWSVoWfTQ4 implements Consumer {
    public final r f$0;

    public _$$Lambda$r$rD_VbjMxb1nUNZWAGwWSVoWfTQ4(r owner) {
        this.f$0 = owner;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        r._lambda$rD_VbjMxb1nUNZWAGwWSVoWfTQ4(this.f$0, (q0) obj);
    }
}
