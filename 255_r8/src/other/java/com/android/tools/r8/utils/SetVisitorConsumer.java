/*
 * Passes each accepted value, with the stored set and consumer, to SetVisitor.visit.
 */
package com.android.tools.r8.utils;

import java.util.Set;
import java.util.function.Consumer;

public final class SetVisitorConsumer implements Consumer {
    public final Set f$0;
    /**
     * Stored as given and only handed to SetVisitor.visit, never called here directly.
     */
    public final Consumer f$1;

    public SetVisitorConsumer(Set set, Consumer consumer) {
        this.f$0 = set;
        this.f$1 = consumer;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        SetVisitor.visit(this.f$0, this.f$1, obj);
    }
}
