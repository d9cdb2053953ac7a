/*
 * Wraps a static method of i0 as a BiConsumer, passing the captured i0 and v0 ahead of the two
 * accept arguments.
 */
package com.android.tools.r8.ir.optimize;

import com.android.tools.r8.lambdas2.v0;

import java.util.function.BiConsumer;

public final class _$$Lambda$i0$8RJwsnqcacUqszLxZwH4ujQVpXA implements BiConsumer {
  public final i0 f$0;
  public final v0 f$1;

  public _$$Lambda$i0$8RJwsnqcacUqszLxZwH4ujQVpXA(i0 owner, v0 context) {
    this.f$0 = owner;
    this.f$1 = context;
  }

  @Override
  public final void accept(Object p1, Object p2) {
    // Arguments of the wrong type fail these casts with ClassCastException before i0 is called.
    i0._lambda$8RJwsnqcacUqszLxZwH4ujQVpXA(f$0, f$1, (com.android.tools.r8.graph.c0) p1, (com.android.tools.r8.ir.optimize.info.v.c) p2);
  }
}
