/*
 * Consumer that passes the int and l0 fixed at construction, then each item cast to S, to a static
 * helper of M.
 */
package com.android.tools.r8.lambdas3;

import com.android.tools.r8.graph.l0;

import java.util.function.Consumer;

public final class _$$Lambda$M$62sAPXJ8_x9lodvdDVWn2bRChZA implements Consumer {
  public final int f$0;
  public final l0 f$1;

  public _$$Lambda$M$62sAPXJ8_x9lodvdDVWn2bRChZA(int index, l0 type) {
    f$0 = index;
    f$1 = type;
  }

  @Override public final void accept(Object p1) {
    M._lambda$62sAPXJ8_x9lodvdDVWn2bRChZA(f$0, f$1, (com.android.tools.r8.ir.conversion.S) p1);
  }
}
