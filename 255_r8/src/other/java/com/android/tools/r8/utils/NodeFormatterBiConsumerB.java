/*
 * Formats path tree entries by passing each name and node pair, with the stored formatter and int,
 * to NodeFormatter.formatB.
 */
package com.android.tools.r8.utils;

import java.util.function.BiConsumer;

public final class NodeFormatterBiConsumerB implements BiConsumer {
    public final NodeFormatter f$0;
    public final int f$1;

    public NodeFormatterBiConsumerB(NodeFormatter nodeFormatter, int i) {
        this.f$0 = nodeFormatter;
        this.f$1 = i;
    }

    @Override // java.util.function.BiConsumer
    public final void accept(Object obj, Object obj2) {
        // Same casts as the other formatter consumer, but this one calls formatB instead of
        // format.
        NodeFormatter.formatB(this.f$0, this.f$1, (String) obj, (PathTree.Node) obj2);
    }
}
