/*
 * Pairs a StringConsumer with one string so that TaskRunner.writeText can run later, once a
 * DiagnosticsHandler is supplied through accept.
 */
package com.android.tools.r8.utils;

import com.android.tools.r8.DiagnosticsHandler;
import com.android.tools.r8.StringConsumer;

import java.util.function.Consumer;

public final class StringConsumerTask implements Consumer {
    public final StringConsumer f$0;
    public final String f$1;

    public StringConsumerTask(StringConsumer stringConsumer, String str) {
        this.f$0 = stringConsumer;
        this.f$1 = str;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // Each accept call passes the same consumer and string, so accepting twice calls writeText
        // twice with the same text.
        TaskRunner.writeText(this.f$0, this.f$1, (DiagnosticsHandler) obj);
    }
}
