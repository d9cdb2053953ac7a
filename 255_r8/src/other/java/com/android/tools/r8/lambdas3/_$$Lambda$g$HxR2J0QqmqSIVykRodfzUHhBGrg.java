/*
 * BiConsumer that passes the g held since construction and each pair, cast to n0 and B1.j, to a
 * static helper of g.
 */
package com.android.tools.r8.lambdas3;

import com.android.tools.r8.graph.n0;

import java.util.function.BiConsumer;

public final class _$$Lambda$g$HxR2J0QqmqSIVykRodfzUHhBGrg implements BiConsumer {
  public final g f$0;

  public _$$Lambda$g$HxR2J0QqmqSIVykRodfzUHhBGrg(g owner) {
    f$0 = owner;
  }

  @Override public final void accept(Object p1, Object p2) {
    // A pair whose first or second element has another type throws ClassCastException before the
    // helper runs.
    g._lambda$HxR2J0QqmqSIVykRodfzUHhBGrg(f$0, (n0) p1, (com.android.tools.r8.utils.B1.j) p2);
  }
}
