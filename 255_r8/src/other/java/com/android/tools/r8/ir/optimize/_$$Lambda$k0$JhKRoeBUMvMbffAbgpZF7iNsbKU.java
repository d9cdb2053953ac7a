/*
 * Predicate over o0 that defers to a static test on k0, passing the captured k0 as the first
 * argument.
 */
package com.android.tools.r8.ir.optimize;

import java.util.function.Predicate;

public final class _$$Lambda$k0$JhKRoeBUMvMbffAbgpZF7iNsbKU implements Predicate {
  public final k0 f$0;

  public _$$Lambda$k0$JhKRoeBUMvMbffAbgpZF7iNsbKU(k0 owner) {
    this.f$0 = owner;
  }

  @Override
  public final boolean test(Object p1) {
    return k0._lambda$JhKRoeBUMvMbffAbgpZF7iNsbKU(f$0, (com.android.tools.r8.v.b.o0) p1);
  }
}
