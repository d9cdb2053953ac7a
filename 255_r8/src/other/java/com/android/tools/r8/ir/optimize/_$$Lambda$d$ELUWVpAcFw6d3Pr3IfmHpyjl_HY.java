/*
 * Implements the boolean method a of utils.w1. It forwards the captured d.d_2 and the three
 * arguments, cast to o0, lambdas2.v1 and d.c, to d._lambda$ELUWVpAcFw6d3Pr3IfmHpyjl_HY and returns
 * its answer.
 */
package com.android.tools.r8.ir.optimize;

import com.android.tools.r8.utils.w1;
import com.android.tools.r8.lambdas2.v1;

public final class _$$Lambda$d$ELUWVpAcFw6d3Pr3IfmHpyjl_HY implements w1 {
  public final d.d_2 f$0;

  public _$$Lambda$d$ELUWVpAcFw6d3Pr3IfmHpyjl_HY(d.d_2 rewriter) {
    this.f$0 = rewriter;
  }

  @Override
  public final boolean a(Object obj, Object obj2, Object obj3) {
    return d._lambda$ELUWVpAcFw6d3Pr3IfmHpyjl_HY(this.f$0, (com.android.tools.r8.v.b.o0) obj,
        (v1) obj2, (d.c) obj3);
  }
}
