/*
 * Consumer that forwards the captured M, int and f0, followed by each item cast to S, to a static
 * helper of M; the three captured values are final.
 */
package com.android.tools.r8.lambdas3;

import java.util.function.Consumer;

public final class _$$Lambda$M$GYg1nDEk_8GsbMcpOe_5_wqIayc implements Consumer {
  public final M f$0;
  public final int f$1;
  public final com.android.tools.r8.graph.f0 f$2;

  public _$$Lambda$M$GYg1nDEk_8GsbMcpOe_5_wqIayc(M owner, int index, com.android.tools.r8.graph.f0 field) {
    f$0 = owner;
    f$1 = index;
    f$2 = field;
  }

  @Override public final void accept(Object p1) {
    M._lambda$GYg1nDEk_8GsbMcpOe_5_wqIayc(f$0, f$1, f$2, (com.android.tools.r8.ir.conversion.S) p1);
  }
}
