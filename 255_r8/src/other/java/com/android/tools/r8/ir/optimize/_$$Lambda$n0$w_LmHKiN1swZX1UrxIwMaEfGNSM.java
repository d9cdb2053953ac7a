/*
 * Predicate over o0 that passes the captured f0 and each candidate to a static test on n0 and
 * returns its boolean.
 */
package com.android.tools.r8.ir.optimize;

import java.util.function.Predicate;

public final class _$$Lambda$n0$w_LmHKiN1swZX1UrxIwMaEfGNSM implements Predicate {
  public final com.android.tools.r8.graph.f0 f$0;

  public _$$Lambda$n0$w_LmHKiN1swZX1UrxIwMaEfGNSM(com.android.tools.r8.graph.f0 condition) {
    this.f$0 = condition;
  }

  @Override
  public final boolean test(Object p1) {
    return n0._lambda$w_LmHKiN1swZX1UrxIwMaEfGNSM(f$0, (com.android.tools.r8.v.b.o0) p1);
  }
}
