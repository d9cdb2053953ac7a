/*
 * Consumer that passes the int and r0 fixed at construction, then each item cast to S, to a static
 * helper of M; each instance carries one index and one r0.
 */
package com.android.tools.r8.lambdas3;

import com.android.tools.r8.graph.r0;

import java.util.function.Consumer;

public final class _$$Lambda$M$6zllZx7jAs2D_7JAqp_ZB9r8z5s implements Consumer {
  public final int f$0;
  public final r0 f$1;

  public _$$Lambda$M$6zllZx7jAs2D_7JAqp_ZB9r8z5s(int index, r0 method) {
    f$0 = index;
    f$1 = method;
  }

  @Override public final void accept(Object p1) {
    M._lambda$6zllZx7jAs2D_7JAqp_ZB9r8z5s(f$0, f$1, (com.android.tools.r8.ir.conversion.S) p1);
  }
}
