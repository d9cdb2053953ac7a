/*
 * Consumer of e0 items that forwards each item, along with five captured values (b, C1, F, a Map
 * and a boolean), to a static helper of b.
 */
package com.android.tools.r8.dex;

import com.android.tools.r8.graph.C1;
import com.android.tools.r8.graph.e0;

import java.util.Map;
import java.util.function.Consumer;

public final class _$$Lambda$b$AWuRrLqVwoOG2ERSnpiWMO63GEo implements Consumer {
    public final b f$0;
    public final C1 f$1;
    public final com.android.tools.r8.graph.F f$2;
    public final Map f$3;
    /**
     * Fixed at construction, so every accepted item is handled with the same flag value.
     */
    public final boolean f$4;

    public _$$Lambda$b$AWuRrLqVwoOG2ERSnpiWMO63GEo(b owner, C1 source, com.android.tools.r8.graph.F factory, Map map, boolean flag) {
        this.f$0 = owner;
        this.f$1 = source;
        this.f$2 = factory;
        this.f$3 = map;
        this.f$4 = flag;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // Arguments keep constructor order, owner through flag, with the accepted e0 last; the
        // same Map is shared by all calls.
        b._lambda$AWuRrLqVwoOG2ERSnpiWMO63GEo(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, (e0) obj);
    }
}
