/*
 * Filters o0 values through a static test on k that also receives the captured Q0; any other
 * argument type fails the cast.
 */
package com.android.tools.r8.ir.optimize;

import com.android.tools.r8.lambdas2.Q0;

import java.util.function.Predicate;

public final class _$$Lambda$k$d9PzFwwxDbBRCrzljpBG1MzbsYc implements Predicate {
  public final Q0 f$0;

  public _$$Lambda$k$d9PzFwwxDbBRCrzljpBG1MzbsYc(Q0 filter) {
    this.f$0 = filter;
  }

  @Override
  public final boolean test(Object p1) {
    return k._lambda$d9PzFwwxDbBRCrzljpBG1MzbsYc(f$0, (com.android.tools.r8.v.b.o0) p1);
  }
}
