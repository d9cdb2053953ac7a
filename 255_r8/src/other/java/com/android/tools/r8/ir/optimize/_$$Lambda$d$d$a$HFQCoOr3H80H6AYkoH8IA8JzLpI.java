/*
 * Consumer that calls d.d_2.a._lambda$HFQCoOr3H80H6AYkoH8IA8JzLpI for each accepted d.c, together
 * with the captured v.a.t.u and v.a.t.f values. Both captured values are fixed at construction and
 * shared by every accept call.
 */
package com.android.tools.r8.ir.optimize;

import java.util.function.Consumer;

public final class _$$Lambda$d$d$a$HFQCoOr3H80H6AYkoH8IA8JzLpI implements Consumer {
  public final com.android.tools.r8.v.a.t.u f$0;
  public final com.android.tools.r8.v.a.t.f f$1;

  public _$$Lambda$d$d$a$HFQCoOr3H80H6AYkoH8IA8JzLpI(com.android.tools.r8.v.a.t.u node,
      com.android.tools.r8.v.a.t.f edge) {
    this.f$0 = node;
    this.f$1 = edge;
  }

  @Override
  public final void accept(Object obj) {
    d.d_2.a._lambda$HFQCoOr3H80H6AYkoH8IA8JzLpI(this.f$0, this.f$1, (d.c) obj);
  }
}
