/*
 * Consumer that wraps another Consumer. Each accepted graph.M is passed, with the captured
 * Consumer and x0, to h._lambda$2D7kAvKoHU_XBIuRi4fAv2J00_Q, so this class never calls the wrapped
 * Consumer directly.
 */
package com.android.tools.r8.ir.optimize;

import com.android.tools.r8.lambdas2.x0;

import java.util.function.Consumer;

public final class _$$Lambda$h$2D7kAvKoHU_XBIuRi4fAv2J00_Q implements Consumer {
  public final Consumer f$0;
  public final x0 f$1;

  public _$$Lambda$h$2D7kAvKoHU_XBIuRi4fAv2J00_Q(Consumer consumer, x0 context) {
    this.f$0 = consumer;
    this.f$1 = context;
  }

  @Override
  public final void accept(Object obj) {
    h._lambda$2D7kAvKoHU_XBIuRi4fAv2J00_Q(this.f$0, this.f$1, (com.android.tools.r8.graph.M) obj);
  }
}
