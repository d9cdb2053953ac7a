/*
 * Consumer of M1 items that forwards each item, along with a captured r, List and Map, to a static
 * helper of r.
 */
package com.android.tools.r8.dex;

import com.android.tools.r8.graph.M1;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class _$$Lambda$r$L7EsTb5lDBbuALn03ZYolN2Yl8g implements Consumer {
    public final r f$0;
    public final List f$1;
    public final Map f$2;

    public _$$Lambda$r$L7EsTb5lDBbuALn03ZYolN2Yl8g(r owner, List list, Map m) {
        this.f$0 = owner;
        this.f$1 = list;
        this.f$2 = m;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // The same List and Map are passed to every call, so anything the helper records in them
        // builds up across items.
        r._lambda$L7EsTb5lDBbuALn03ZYolN2Yl8g(this.f$0, this.f$1, this.f$2, (M1) obj);
    }
}
