/*
 * Writes map-style pairs into the stored StringBuilder, with each key and its Set handed to
 * SetPrinter.printSet.
 */
package com.android.tools.r8.utils;

import java.util.Set;
import java.util.function.BiConsumer;

public final class SetPrinterBiConsumer implements BiConsumer {
    public final StringBuilder f$0;

    public SetPrinterBiConsumer(StringBuilder sb) {
        this.f$0 = sb;
    }

    @Override // java.util.function.BiConsumer
    public final void accept(Object obj, Object obj2) {
        SetPrinter.printSet(this.f$0, obj, (Set) obj2);
    }
}
