/*
 * BiConsumer that hands each pair, cast to f0 and l0, to the b method of the V held since
 * construction.
 */
package com.android.tools.r8.lambdas3;

import com.android.tools.r8.graph.l0;

import java.util.function.BiConsumer;

public final class _$$Lambda$yN6nWPp1ROwViC_b0TBl5iZ_Wwo implements BiConsumer {
  public final V f$0;

  public _$$Lambda$yN6nWPp1ROwViC_b0TBl5iZ_Wwo(V visitor) {
    f$0 = visitor;
  }

  @Override public final void accept(Object p1, Object p2) {
    f$0.b((com.android.tools.r8.graph.f0) p1, (l0) p2);
  }
}
