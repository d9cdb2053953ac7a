/*
 * Function that applies a static helper of T to the T, e0, J and l0 captured at construction and
 * to each input cast to l0, returning the helper's result.
 */
package com.android.tools.r8.lambdas3;

import com.android.tools.r8.graph.l0;

import java.util.function.Function;

public final class _$$Lambda$T$I7KZQBDsQNYe36X0uKhhjGCKE6c implements Function {
  public final com.android.tools.r8.lambdas3.T f$0;
  public final com.android.tools.r8.graph.e0 f$1;
  public final com.android.tools.r8.graph.J f$2;
  public final l0 f$3;

  public _$$Lambda$T$I7KZQBDsQNYe36X0uKhhjGCKE6c(com.android.tools.r8.lambdas3.T owner, com.android.tools.r8.graph.e0 method, com.android.tools.r8.graph.J classFile, l0 type) {
    f$0 = owner;
    f$1 = method;
    f$2 = classFile;
    f$3 = type;
  }

  /**
   * The captured values always come first and the input last, matching the helper's parameter
   * order.
   */
  @Override public final Object apply(Object p1) {
    return com.android.tools.r8.lambdas3.T._lambda$I7KZQBDsQNYe36X0uKhhjGCKE6c(f$0, f$1, f$2, f$3, (l0) p1);
  }
}
