/*
 * Maps each o through a static method on the nested class k.h, passing the captured Q first; apply
 * returns whatever that method returns.
 */
package com.android.tools.r8.ir.optimize;

import java.util.function.Function;

public final class _$$Lambda$k$h$Y9uEDZWgaOtjIMpQ4DIfaMgDV2A implements Function {
  public final com.android.tools.r8.w.a.a.a.h.Q f$0;

  public _$$Lambda$k$h$Y9uEDZWgaOtjIMpQ4DIfaMgDV2A(com.android.tools.r8.w.a.a.a.h.Q mapper) {
    this.f$0 = mapper;
  }

  @Override
  public final Object apply(Object p1) {
    return k.h._lambda$Y9uEDZWgaOtjIMpQ4DIfaMgDV2A(f$0, (com.android.tools.r8.v.b.o) p1);
  }
}
