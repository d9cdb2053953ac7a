/*
 * Routes each accepted value to the secondary input of the stored Sink.
 */
package com.android.tools.r8.utils;

import java.util.function.Consumer;

public final class SinkForwarderB implements Consumer {
    public final Sink f$0;

    public SinkForwarderB(Sink sink) {
        this.f$0 = sink;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        this.f$0.acceptSecondary(obj);
    }
}
