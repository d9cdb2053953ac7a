/*
 * Passes each accepted KeyRegistry.Entry to KeyIndexFilter.check along with the stored filter.
 */
package com.android.tools.r8.utils;

import java.util.function.Consumer;

public final class KeyIndexEntryConsumer implements Consumer {
    public final KeyIndexFilter f$0;

    public KeyIndexEntryConsumer(KeyIndexFilter keyIndexFilter) {
        this.f$0 = keyIndexFilter;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        KeyIndexFilter.check(this.f$0, (KeyRegistry.Entry) obj);
    }
}
