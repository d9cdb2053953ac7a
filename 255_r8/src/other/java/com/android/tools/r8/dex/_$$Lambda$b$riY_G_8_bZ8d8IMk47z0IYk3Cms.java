/*
 * Consumer of r0 items that forwards each item, together with a captured StringBuilder and
 * naming.I instance, to a static helper of b.
 */
package com.android.tools.r8.dex;

import com.android.tools.r8.graph.r0;

import java.util.function.Consumer;

public final class _$$Lambda$b$riY_G_8_bZ8d8IMk47z0IYk3Cms implements Consumer {
    public final StringBuilder f$0;
    public final com.android.tools.r8.naming.I f$1;

    public _$$Lambda$b$riY_G_8_bZ8d8IMk47z0IYk3Cms(StringBuilder sb, com.android.tools.r8.naming.I i) {
        this.f$0 = sb;
        this.f$1 = i;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // The same StringBuilder is passed for every item, so anything the helper appends builds
        // up in one buffer, which is not synchronized.
        b._lambda$riY_G_8_bZ8d8IMk47z0IYk3Cms(this.f$0, this.f$1, (r0) obj);
    }
}
