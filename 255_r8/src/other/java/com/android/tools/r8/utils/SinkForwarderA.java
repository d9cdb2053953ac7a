/*
 * Routes each accepted value to the primary input of the stored Sink.
 */
package com.android.tools.r8.utils;

import java.util.function.Consumer;

public final class SinkForwarderA implements Consumer {
    public final Sink f$0;

    public SinkForwarderA(Sink sink) {
        this.f$0 = sink;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        this.f$0.acceptPrimary(obj);
    }
}
