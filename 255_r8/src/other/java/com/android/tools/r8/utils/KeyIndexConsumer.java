/*
 * Feeds key and value pairs into KeyIndex.record for the stored index, as a BiConsumer.
 */
package com.android.tools.r8.utils;

import java.util.function.BiConsumer;

public final class KeyIndexConsumer implements BiConsumer {
    public final KeyIndex f$0;

    public KeyIndexConsumer(KeyIndex keyIndex) {
        this.f$0 = keyIndex;
    }

    @Override // java.util.function.BiConsumer
    public final void accept(Object obj, Object obj2) {
        // The key must be an Integer and the value a KeyRegistry.Entry, each possibly null, or a
        // cast throws.
        KeyIndex.record(this.f$0, (Integer) obj, (KeyRegistry.Entry) obj2);
    }
}
