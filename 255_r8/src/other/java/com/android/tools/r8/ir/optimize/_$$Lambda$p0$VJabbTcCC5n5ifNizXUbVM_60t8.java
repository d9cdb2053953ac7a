/*
 * Consumer of e0 that forwards each element, after the captured p0, m and a, to a static method of
 * p0, so its only effect is whatever that method does.
 */
package com.android.tools.r8.ir.optimize;

import java.util.function.Consumer;

public final class _$$Lambda$p0$VJabbTcCC5n5ifNizXUbVM_60t8 implements Consumer {
  public final p0 f$0;
  public final com.android.tools.r8.ir.optimize.info.m f$1;
  public final com.android.tools.r8.v.a.u.a f$2;

  public _$$Lambda$p0$VJabbTcCC5n5ifNizXUbVM_60t8(p0 owner, com.android.tools.r8.ir.optimize.info.m info, com.android.tools.r8.v.a.u.a strategy) {
    this.f$0 = owner;
    this.f$1 = info;
    this.f$2 = strategy;
  }

  @Override
  public final void accept(Object p1) {
    p0._lambda$VJabbTcCC5n5ifNizXUbVM_60t8(f$0, f$1, f$2, (com.android.tools.r8.graph.e0) p1);
  }
}
