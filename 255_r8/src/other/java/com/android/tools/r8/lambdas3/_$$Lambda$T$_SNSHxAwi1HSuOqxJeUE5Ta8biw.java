/*
 * Function that applies a static helper of T to the captured c0, boolean, J and l0 and to each
 * input cast to f0, returning that helper's result.
 */
package com.android.tools.r8.lambdas3;

import com.android.tools.r8.graph.l0;

import java.util.function.Function;

public final class _$$Lambda$T$_SNSHxAwi1HSuOqxJeUE5Ta8biw implements Function {
  public final com.android.tools.r8.graph.c0 f$0;
  public final boolean f$1;
  public final com.android.tools.r8.graph.J f$2;
  public final l0 f$3;

  public _$$Lambda$T$_SNSHxAwi1HSuOqxJeUE5Ta8biw(com.android.tools.r8.graph.c0 element, boolean flag, com.android.tools.r8.graph.J classFile, l0 type) {
    f$0 = element;
    f$1 = flag;
    f$2 = classFile;
    f$3 = type;
  }

  /**
   * The boolean is fixed at construction, so each instance always passes the same flag.
   */
  @Override public final Object apply(Object p1) {
    return com.android.tools.r8.lambdas3.T._lambda$_SNSHxAwi1HSuOqxJeUE5Ta8biw(f$0, f$1, f$2, f$3, (com.android.tools.r8.graph.f0) p1);
  }
}
