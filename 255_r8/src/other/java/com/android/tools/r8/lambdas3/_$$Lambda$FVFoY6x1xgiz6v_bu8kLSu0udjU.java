/*
 * BiConsumer that hands each pair, cast to f0 and l0 in that order, to the a method of the V held
 * since construction; it keeps no state of its own.
 */
package com.android.tools.r8.lambdas3;

import com.android.tools.r8.graph.l0;

import java.util.function.BiConsumer;

public final class _$$Lambda$FVFoY6x1xgiz6v_bu8kLSu0udjU implements BiConsumer {
  public final V f$0;

  public _$$Lambda$FVFoY6x1xgiz6v_bu8kLSu0udjU(V visitor) {
    f$0 = visitor;
  }

  @Override public final void accept(Object p1, Object p2) {
    f$0.a((com.android.tools.r8.graph.f0) p1, (l0) p2);
  }
}
