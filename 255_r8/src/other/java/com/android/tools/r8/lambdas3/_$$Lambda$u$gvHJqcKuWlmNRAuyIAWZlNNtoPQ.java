/*
 * Consumer that calls a static helper of u with the g held since construction and each accepted
 * item cast to e0.
 */
package com.android.tools.r8.lambdas3;

import java.util.function.Consumer;

public final class _$$Lambda$u$gvHJqcKuWlmNRAuyIAWZlNNtoPQ implements Consumer {
  public final com.android.tools.r8.graph.g f$0;

  public _$$Lambda$u$gvHJqcKuWlmNRAuyIAWZlNNtoPQ(com.android.tools.r8.graph.g info) {
    f$0 = info;
  }

  @Override public final void accept(Object p1) {
    u._lambda$gvHJqcKuWlmNRAuyIAWZlNNtoPQ(f$0, (com.android.tools.r8.graph.e0) p1);
  }
}
