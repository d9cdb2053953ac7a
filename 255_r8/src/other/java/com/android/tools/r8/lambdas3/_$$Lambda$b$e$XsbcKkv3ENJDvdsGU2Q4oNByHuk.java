/*
 * Implements the a method of b.g: the int fixed at construction, the m0 and the l0 go to a static
 * helper of b.e, whose y is returned.
 */
package com.android.tools.r8.lambdas3;

import com.android.tools.r8.graph.l0;
import com.android.tools.r8.utils.m0;

public final class _$$Lambda$b$e$XsbcKkv3ENJDvdsGU2Q4oNByHuk implements b.g {
  public final int f$0;

  public _$$Lambda$b$e$XsbcKkv3ENJDvdsGU2Q4oNByHuk(int index) {
    f$0 = index;
  }

  @Override public final com.android.tools.r8.graph.y a(m0 p1, l0 p2) {
    return b.e._lambda$XsbcKkv3ENJDvdsGU2Q4oNByHuk(f$0, p1, p2);
  }
}
