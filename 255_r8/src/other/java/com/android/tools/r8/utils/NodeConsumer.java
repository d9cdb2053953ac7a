/*
 * Passes the stored int and parent node, with each accepted node, to PathTree.Node.visit.
 */
package com.android.tools.r8.utils;

import java.util.function.Consumer;

public final class NodeConsumer implements Consumer {
    public final int f$0;
    public final PathTree.Node f$1;

    public NodeConsumer(int i, PathTree.Node node) {
        this.f$0 = i;
        this.f$1 = node;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // Accepted objects must be PathTree.Node instances or null.
        PathTree.Node.visit(this.f$0, this.f$1, (PathTree.Node) obj);
    }
}
