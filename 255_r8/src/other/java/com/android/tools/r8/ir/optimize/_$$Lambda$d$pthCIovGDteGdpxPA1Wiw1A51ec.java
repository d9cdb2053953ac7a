/*
 * BiConsumer that casts each pair to v.b.o and Map and forwards it, along with the captured
 * lambdas2.X, to d._lambda$pthCIovGDteGdpxPA1Wiw1A51ec.
 */
package com.android.tools.r8.ir.optimize;

import java.util.Map;
import java.util.function.BiConsumer;

public final class _$$Lambda$d$pthCIovGDteGdpxPA1Wiw1A51ec implements BiConsumer {
  public final com.android.tools.r8.lambdas2.X f$0;

  public _$$Lambda$d$pthCIovGDteGdpxPA1Wiw1A51ec(com.android.tools.r8.lambdas2.X index) {
    this.f$0 = index;
  }

  @Override
  public final void accept(Object obj, Object obj2) {
    // If the second argument is not a Map, the cast fails before the callee runs.
    d._lambda$pthCIovGDteGdpxPA1Wiw1A51ec(this.f$0, (com.android.tools.r8.v.b.o) obj, (Map) obj2);
  }
}
