/*
 * UnaryOperator over n0 that forwards each value, with the captured l0 and n0.b, to a static
 * method of l0 and returns its result.
 */
package com.android.tools.r8.ir.optimize;

import java.util.function.UnaryOperator;

public final class _$$Lambda$l0$linT3IrjzYb_iaXITBOmRHkSGzc implements UnaryOperator {
  public final l0 f$0;
  public final com.android.tools.r8.graph.n0.b f$1;

  public _$$Lambda$l0$linT3IrjzYb_iaXITBOmRHkSGzc(l0 owner, com.android.tools.r8.graph.n0.b builder) {
    this.f$0 = owner;
    this.f$1 = builder;
  }

  @Override
  public final Object apply(Object p1) {
    return l0._lambda$linT3IrjzYb_iaXITBOmRHkSGzc(f$0, f$1, (com.android.tools.r8.graph.n0) p1);
  }
}
