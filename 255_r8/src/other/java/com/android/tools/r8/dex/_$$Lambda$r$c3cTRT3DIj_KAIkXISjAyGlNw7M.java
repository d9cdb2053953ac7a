/*
 * Consumer of f0 items that forwards each item, together with the captured r instance, to a static
 * helper of r.
 */
package com.android.tools.r8.dex;

import com.android.tools.r8.graph.f0;

import java.util.function.Consumer;

public final class _$$Lambda$r$c3cTRT3DIj_KAIkXISjAyGlNw7M implements Consumer {
    public final r f$0;

    public _$$Lambda$r$c3cTRT3DIj_KAIkXISjAyGlNw7M(r owner) {
        this.f$0 = owner;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        r._lambda$c3cTRT3DIj_KAIkXISjAyGlNw7M(this.f$0, (f0) obj);
    }
}
