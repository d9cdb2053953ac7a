/*
 * Predicate that calls d._lambda$Bd0pzjqfrC_hg7f6YMvRgXDZcIE with the two captured o0 values
 * followed by the tested object cast to o0, and returns its boolean.
 */
package com.android.tools.r8.ir.optimize;

import java.util.function.Predicate;

public final class _$$Lambda$d$Bd0pzjqfrC_hg7f6YMvRgXDZcIE implements Predicate {
  public final com.android.tools.r8.v.b.o0 f$0;
  public final com.android.tools.r8.v.b.o0 f$1;

  public _$$Lambda$d$Bd0pzjqfrC_hg7f6YMvRgXDZcIE(com.android.tools.r8.v.b.o0 site,
      com.android.tools.r8.v.b.o0 site2) {
    this.f$0 = site;
    this.f$1 = site2;
  }

  @Override
  public final boolean test(Object obj) {
    // The captured values keep the order given to the constructor. Passing site and site2 swapped
    // at construction changes the arguments the callee receives.
    return d._lambda$Bd0pzjqfrC_hg7f6YMvRgXDZcIE(this.f$0, this.f$1,
        (com.android.tools.r8.v.b.o0) obj);
  }
}
