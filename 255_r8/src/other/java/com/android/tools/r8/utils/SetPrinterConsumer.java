/*
 * Adds each accepted item to the stored StringBuilder through SetPrinter.printItem.
 */
package com.android.tools.r8.utils;

import java.util.function.Consumer;

public final class SetPrinterConsumer implements Consumer {
    public final StringBuilder f$0;

    public SetPrinterConsumer(StringBuilder sb) {
        this.f$0 = sb;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        SetPrinter.printItem(this.f$0, obj);
    }
}
