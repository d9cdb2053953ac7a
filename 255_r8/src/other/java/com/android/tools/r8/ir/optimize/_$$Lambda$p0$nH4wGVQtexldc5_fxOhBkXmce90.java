/*
 * Consumer of c0 that forwards each element to a static method of p0, after the captured p0, B0, m
 * and a.
 */
package com.android.tools.r8.ir.optimize;

import java.util.function.Consumer;

public final class _$$Lambda$p0$nH4wGVQtexldc5_fxOhBkXmce90 implements Consumer {
  public final p0 f$0;
  public final com.android.tools.r8.graph.B0 f$1;
  public final com.android.tools.r8.ir.optimize.info.m f$2;
  /**
   * The argument is cast to c0 before the call, so any other type throws ClassCastException and
   * the method of p0 never runs.
   */
  public final com.android.tools.r8.v.a.u.a f$3;

  public _$$Lambda$p0$nH4wGVQtexldc5_fxOhBkXmce90(p0 owner, com.android.tools.r8.graph.B0 holder, com.android.tools.r8.ir.optimize.info.m info, com.android.tools.r8.v.a.u.a strategy) {
    this.f$0 = owner;
    this.f$1 = holder;
    this.f$2 = info;
    this.f$3 = strategy;
  }

  @Override
  public final void accept(Object p1) {
    p0._lambda$nH4wGVQtexldc5_fxOhBkXmce90(f$0, f$1, f$2, f$3, (com.android.tools.r8.graph.c0) p1);
  }
}
