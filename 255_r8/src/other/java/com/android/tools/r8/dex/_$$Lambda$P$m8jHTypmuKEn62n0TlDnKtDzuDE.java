/*
 * Consumer of n0 items that forwards each item, together with a captured Map and a captured
 * naming.b instance, to a static helper of P.
 */
package com.android.tools.r8.dex;

import com.android.tools.r8.graph.n0;

import java.util.Map;
import java.util.function.Consumer;

public final class _$$Lambda$P$m8jHTypmuKEn62n0TlDnKtDzuDE implements Consumer {
    public final Map f$0;
    public final com.android.tools.r8.naming.b f$1;

    public _$$Lambda$P$m8jHTypmuKEn62n0TlDnKtDzuDE(Map m, com.android.tools.r8.naming.b naming) {
        this.f$0 = m;
        this.f$1 = naming;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // Arguments keep constructor order (Map, then naming.b) and the item goes last; the same
        // Map is shared by every call.
        P._lambda$m8jHTypmuKEn62n0TlDnKtDzuDE(this.f$0, this.f$1, (n0) obj);
    }
}
