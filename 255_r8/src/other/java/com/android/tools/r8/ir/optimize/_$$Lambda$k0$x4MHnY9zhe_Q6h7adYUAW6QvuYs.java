/*
 * Predicate over o0 whose answer comes from a static test on k0 that also receives the E0 captured
 * at construction.
 */
package com.android.tools.r8.ir.optimize;

import com.android.tools.r8.lambdas2.E0;

import java.util.function.Predicate;

public final class _$$Lambda$k0$x4MHnY9zhe_Q6h7adYUAW6QvuYs implements Predicate {
  public final E0 f$0;

  public _$$Lambda$k0$x4MHnY9zhe_Q6h7adYUAW6QvuYs(E0 rule) {
    this.f$0 = rule;
  }

  @Override
  public final boolean test(Object p1) {
    return k0._lambda$x4MHnY9zhe_Q6h7adYUAW6QvuYs(f$0, (com.android.tools.r8.v.b.o0) p1);
  }
}
