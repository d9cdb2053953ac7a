/*
 * Formats path tree entries by passing each name and node pair, with the stored formatter and int,
 * to NodeFormatter.format.
 */
package com.android.tools.r8.utils;

import java.util.function.BiConsumer;

public final class NodeFormatterBiConsumer implements BiConsumer {
    public final NodeFormatter f$0;
    public final int f$1;

    public NodeFormatterBiConsumer(NodeFormatter nodeFormatter, int i) {
        this.f$0 = nodeFormatter;
        this.f$1 = i;
    }

    @Override // java.util.function.BiConsumer
    public final void accept(Object obj, Object obj2) {
        // The first argument must be a String and the second a PathTree.Node.
        NodeFormatter.format(this.f$0, this.f$1, (String) obj, (PathTree.Node) obj2);
    }
}
