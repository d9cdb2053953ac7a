/*
 * Calls finished on the stored StringConsumer, using the accepted object as its
 * DiagnosticsHandler.
 */
package com.android.tools.r8.utils;

import com.android.tools.r8.DiagnosticsHandler;
import com.android.tools.r8.StringConsumer;

import java.util.function.Consumer;

public final class StringConsumerFinisher implements Consumer {
    public final StringConsumer f$0;

    public StringConsumerFinisher(StringConsumer stringConsumer) {
        this.f$0 = stringConsumer;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // The accepted object must be a DiagnosticsHandler or null, or the cast throws before
        // finished is called.
        this.f$0.finished((DiagnosticsHandler) obj);
    }
}
