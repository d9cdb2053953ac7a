/*
 * BiConsumer that hands the BiConsumer captured at construction and each pair, cast to q0 and Map,
 * to a static helper of u.
 */
package com.android.tools.r8.lambdas3;

import com.android.tools.r8.graph.q0;

import java.util.Map;
import java.util.function.BiConsumer;

public final class _$$Lambda$u$vT7jDNF6uttuR7Zs6BxNjCD_0g4 implements BiConsumer {
  public final BiConsumer f$0;

  public _$$Lambda$u$vT7jDNF6uttuR7Zs6BxNjCD_0g4(BiConsumer consumer) {
    f$0 = consumer;
  }

  @Override public final void accept(Object p1, Object p2) {
    // The wrapped BiConsumer is only passed along; this class does not call it itself.
    u._lambda$vT7jDNF6uttuR7Zs6BxNjCD_0g4(f$0, (q0) p1, (Map) p2);
  }
}
