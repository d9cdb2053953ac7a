/*
 * Consumer that forwards the captured J, int and f0, in that order, followed by each item cast to
 * S, to a static helper of J; all three captured values are final and set once.
 */
package com.android.tools.r8.lambdas3;

import java.util.function.Consumer;

public final class _$$Lambda$J$gGhQx1PhvileOC3aU3HvybLSG_A implements Consumer {
  public final J f$0;
  public final int f$1;
  public final com.android.tools.r8.graph.f0 f$2;

  public _$$Lambda$J$gGhQx1PhvileOC3aU3HvybLSG_A(J owner, int index, com.android.tools.r8.graph.f0 field) {
    f$0 = owner;
    f$1 = index;
    f$2 = field;
  }

  /**
   * The argument order here must match the helper's parameters, so reordering the constructor
   * arguments changes what the helper receives.
   */
  @Override public final void accept(Object p1) {
    J._lambda$gGhQx1PhvileOC3aU3HvybLSG_A(f$0, f$1, f$2, (com.android.tools.r8.ir.conversion.S) p1);
  }
}
