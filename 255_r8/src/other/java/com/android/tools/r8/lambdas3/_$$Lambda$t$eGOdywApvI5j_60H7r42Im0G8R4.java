/*
 * BiConsumer that passes the Map and Consumer captured at construction, then each pair cast to r0
 * and J, to a static helper of t.
 */
package com.android.tools.r8.lambdas3;

import com.android.tools.r8.graph.r0;

import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public final class _$$Lambda$t$eGOdywApvI5j_60H7r42Im0G8R4 implements BiConsumer {
  public final Map f$0;
  public final Consumer f$1;

  public _$$Lambda$t$eGOdywApvI5j_60H7r42Im0G8R4(Map map, Consumer consumer) {
    f$0 = map;
    f$1 = consumer;
  }

  @Override public final void accept(Object p1, Object p2) {
    // The captured Consumer goes to the helper as an argument; this class never calls it directly.
    t._lambda$eGOdywApvI5j_60H7r42Im0G8R4(f$0, f$1, (r0) p1, (com.android.tools.r8.graph.J) p2);
  }
}
