/*
 * Predicate over r0 whose result comes from a static test on p0, given the captured p0 and n0
 * ahead of the candidate.
 */
package com.android.tools.r8.ir.optimize;

import java.util.function.Predicate;

public final class _$$Lambda$p0$WBQrb2x7BCLzjTJUPsiIwRN5UvA implements Predicate {
  public final p0 f$0;
  public final com.android.tools.r8.graph.n0 f$1;

  public _$$Lambda$p0$WBQrb2x7BCLzjTJUPsiIwRN5UvA(p0 owner, com.android.tools.r8.graph.n0 clazz) {
    this.f$0 = owner;
    this.f$1 = clazz;
  }

  @Override
  public final boolean test(Object p1) {
    return p0._lambda$WBQrb2x7BCLzjTJUPsiIwRN5UvA(f$0, f$1, (com.android.tools.r8.graph.r0) p1);
  }
}
