/*
 * Consumer that passes the int fixed at construction and each item, cast to S, to a static helper
 * of y.
 */
package com.android.tools.r8.lambdas3;

import java.util.function.Consumer;

public final class _$$Lambda$y$E_uTZT_ZGPUVBmOh0G7gKMAPWnU implements Consumer {
  public final int f$0;

  public _$$Lambda$y$E_uTZT_ZGPUVBmOh0G7gKMAPWnU(int index) {
    f$0 = index;
  }

  @Override public final void accept(Object p1) {
    y._lambda$E_uTZT_ZGPUVBmOh0G7gKMAPWnU(f$0, (com.android.tools.r8.ir.conversion.S) p1);
  }
}
