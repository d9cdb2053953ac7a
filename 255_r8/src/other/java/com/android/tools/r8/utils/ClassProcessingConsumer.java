/*
 * Lets ClassDispatcher.processClass run as a Consumer over graph classes, with the graph state,
 * name mapping, encoded method and supplier captured once at construction.
 */
package com.android.tools.r8.utils;

import com.android.tools.r8.graph.DexEncodedMethod;
import com.android.tools.r8.graph.GraphClass;
import com.android.tools.r8.graph.GraphState;
import com.android.tools.r8.naming.NameMapping;

import java.util.function.Consumer;
import java.util.function.Supplier;

public final class ClassProcessingConsumer implements Consumer {
    public final GraphState f$0;
    public final NameMapping f$1;
    public final DexEncodedMethod f$2;
    /**
     * Stored as given and passed on without being called here, so when, or whether, it is invoked
     * is left to processClass.
     */
    public final Supplier f$3;

    public ClassProcessingConsumer(GraphState graphState, NameMapping nameMapping, DexEncodedMethod dexEncodedMethod, Supplier supplier) {
        this.f$0 = graphState;
        this.f$1 = nameMapping;
        this.f$2 = dexEncodedMethod;
        this.f$3 = supplier;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // Every accepted object must be a GraphClass or null; the four stored values are shared by
        // all calls.
        ClassDispatcher.processClass(this.f$0, this.f$1, this.f$2, this.f$3, (GraphClass) obj);
    }
}
