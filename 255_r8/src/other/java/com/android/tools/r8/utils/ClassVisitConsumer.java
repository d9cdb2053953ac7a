/*
 * Turns ClassWalker.visitClass into a Consumer of graph nodes, always visiting with the walker
 * given at construction.
 */
package com.android.tools.r8.utils;

import com.android.tools.r8.graph.GraphNode;

import java.util.function.Consumer;

public final class ClassVisitConsumer implements Consumer {
    public final ClassWalker f$0;

    public ClassVisitConsumer(ClassWalker classWalker) {
        this.f$0 = classWalker;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        ClassWalker.visitClass(this.f$0, (GraphNode) obj);
    }
}
