/*
 * Predicate that decides each input, cast to graph.B, through a static helper of h using the
 * captured h, and returns that helper's answer.
 */
package com.android.tools.r8.lambdas3;

import java.util.function.Predicate;

public final class _$$Lambda$h$vuMEdyBDulouapMqv2XFhFcODSc implements Predicate {
  public final h f$0;

  public _$$Lambda$h$vuMEdyBDulouapMqv2XFhFcODSc(h owner) {
    f$0 = owner;
  }

  @Override public final boolean test(Object p1) {
    return h._lambda$vuMEdyBDulouapMqv2XFhFcODSc(f$0, (com.android.tools.r8.graph.B) p1);
  }
}
