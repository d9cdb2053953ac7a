/*
 * Implements the a method of b.g by passing the int fixed at construction, the m0 and the l0 to a
 * static helper of b.e and returning the resulting y.
 */
package com.android.tools.r8.lambdas3;

import com.android.tools.r8.graph.l0;
import com.android.tools.r8.utils.m0;

public final class _$$Lambda$b$e$OyfgchPGr4T_xpN7cyP408aHzIw implements b.g {
  public final int f$0;

  public _$$Lambda$b$e$OyfgchPGr4T_xpN7cyP408aHzIw(int index) {
    f$0 = index;
  }

  @Override public final com.android.tools.r8.graph.y a(m0 p1, l0 p2) {
    return b.e._lambda$OyfgchPGr4T_xpN7cyP408aHzIw(f$0, p1, p2);
  }
}
