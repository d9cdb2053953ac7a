/*
 * Function that applies a static helper of Q to the captured Q, h and M1 and to each input cast to
 * I, returning that helper's result unchanged.
 */
package com.android.tools.r8.lambdas3;

import com.android.tools.r8.graph.M1;

import java.util.function.Function;

public final class _$$Lambda$Q$BBHl2gk1ZruL5XLR4MELRl5l1tQ implements Function {
  public final Q f$0;
  public final com.android.tools.r8.graph.h f$1;
  public final M1 f$2;

  public _$$Lambda$Q$BBHl2gk1ZruL5XLR4MELRl5l1tQ(Q owner, com.android.tools.r8.graph.h typeList, M1 callSite) {
    f$0 = owner;
    f$1 = typeList;
    f$2 = callSite;
  }

  @Override public final Object apply(Object p1) {
    return Q._lambda$BBHl2gk1ZruL5XLR4MELRl5l1tQ(f$0, f$1, f$2, (com.android.tools.r8.graph.I) p1);
  }
}
