/*
 * Predicate over c0 answered by a static test on n0, with the captured n0 passed first.
 */
package com.android.tools.r8.ir.optimize;

import java.util.function.Predicate;

public final class _$$Lambda$n0$K5QwL6KTbolyTXjtCpQVLQVw1vE implements Predicate {
  public final n0 f$0;

  public _$$Lambda$n0$K5QwL6KTbolyTXjtCpQVLQVw1vE(n0 owner) {
    this.f$0 = owner;
  }

  @Override
  public final boolean test(Object p1) {
    return n0._lambda$K5QwL6KTbolyTXjtCpQVLQVw1vE(f$0, (com.android.tools.r8.graph.c0) p1);
  }
}
