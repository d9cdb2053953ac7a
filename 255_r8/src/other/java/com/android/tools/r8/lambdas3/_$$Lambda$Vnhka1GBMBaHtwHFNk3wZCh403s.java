/*
 * BiConsumer that hands each pair, both cast to l0, to the a method of the V held since
 * construction.
 */
package com.android.tools.r8.lambdas3;

import com.android.tools.r8.graph.l0;

import java.util.function.BiConsumer;

public final class _$$Lambda$Vnhka1GBMBaHtwHFNk3wZCh403s implements BiConsumer {
  public final V f$0;

  public _$$Lambda$Vnhka1GBMBaHtwHFNk3wZCh403s(V visitor) {
    f$0 = visitor;
  }

  @Override public final void accept(Object p1, Object p2) {
    f$0.a((l0) p1, (l0) p2);
  }
}
