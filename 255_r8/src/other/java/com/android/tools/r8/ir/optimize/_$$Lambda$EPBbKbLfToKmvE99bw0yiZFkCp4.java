/*
 * Predicate that casts each argument to c0 and returns the result of calling f on the captured
 * shaking.f instance, so the filtering rule lives entirely in that instance.
 */
package com.android.tools.r8.ir.optimize;

import java.util.function.Predicate;

public final class _$$Lambda$EPBbKbLfToKmvE99bw0yiZFkCp4 implements Predicate {
  public final com.android.tools.r8.shaking.f f$0;

  public _$$Lambda$EPBbKbLfToKmvE99bw0yiZFkCp4(com.android.tools.r8.shaking.f filter) {
    this.f$0 = filter;
  }

  @Override
  public final boolean test(Object clazz) {
    return f$0.f((com.android.tools.r8.graph.c0) clazz);
  }
}
