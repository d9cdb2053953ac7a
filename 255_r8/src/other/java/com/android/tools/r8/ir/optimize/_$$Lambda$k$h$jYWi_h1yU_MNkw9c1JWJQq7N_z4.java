/*
 * A Function that hands the captured Q and each o to a static method of k.h and returns that
 * method's result.
 */
package com.android.tools.r8.ir.optimize;

import java.util.function.Function;

public final class _$$Lambda$k$h$jYWi_h1yU_MNkw9c1JWJQq7N_z4 implements Function {
  public final com.android.tools.r8.w.a.a.a.h.Q f$0;

  public _$$Lambda$k$h$jYWi_h1yU_MNkw9c1JWJQq7N_z4(com.android.tools.r8.w.a.a.a.h.Q mapper) {
    this.f$0 = mapper;
  }

  @Override
  public final Object apply(Object p1) {
    return k.h._lambda$jYWi_h1yU_MNkw9c1JWJQq7N_z4(f$0, (com.android.tools.r8.v.b.o) p1);
  }
}
