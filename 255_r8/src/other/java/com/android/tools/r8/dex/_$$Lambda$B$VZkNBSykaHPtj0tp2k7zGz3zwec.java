/*
 * Consumer of Map.Entry items that forwards each entry, together with the captured e instance, to
 * a static helper of B.
 */
package com.android.tools.r8.dex;

import java.util.Map;
import java.util.function.Consumer;

public final class _$$Lambda$B$VZkNBSykaHPtj0tp2k7zGz3zwec implements Consumer {
    public final com.android.tools.r8.s.a.b.e f$0;

    public _$$Lambda$B$VZkNBSykaHPtj0tp2k7zGz3zwec(com.android.tools.r8.s.a.b.e target) {
        this.f$0 = target;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // Every entry is passed with the same e instance, so any state the helper keeps in it
        // carries over between entries.
        B._lambda$VZkNBSykaHPtj0tp2k7zGz3zwec(this.f$0, (Map.Entry) obj);
    }
}
