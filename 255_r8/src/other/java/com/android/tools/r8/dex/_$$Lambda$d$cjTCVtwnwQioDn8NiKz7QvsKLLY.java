/*
 * Consumer of Map.Entry items that forwards each entry, together with the captured d instance, to
 * a static helper of d.
 */
package com.android.tools.r8.dex;

import java.util.Map;
import java.util.function.Consumer;

public final class _$$Lambda$d$cjTCVtwnwQioDn8NiKz7QvsKLLY implements Consumer {
    public final d f$0;

    public _$$Lambda$d$cjTCVtwnwQioDn8NiKz7QvsKLLY(d owner) {
        this.f$0 = owner;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // The entry is passed as is, so any change the helper makes through it, such as setValue,
        // writes through to its map.
        d._lambda$cjTCVtwnwQioDn8NiKz7QvsKLLY(this.f$0, (Map.Entry) obj);
    }
}
