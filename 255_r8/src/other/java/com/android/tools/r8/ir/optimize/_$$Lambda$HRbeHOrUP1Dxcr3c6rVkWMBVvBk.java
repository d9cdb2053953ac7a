/*
 * Predicate that reports whether its argument, cast to r0, is a member of the captured Set,
 * following that set's own contains semantics and seeing any later changes to it.
 */
package com.android.tools.r8.ir.optimize;

import java.util.Set;
import java.util.function.Predicate;

public final class _$$Lambda$HRbeHOrUP1Dxcr3c6rVkWMBVvBk implements Predicate {
  public final Set f$0;

  public _$$Lambda$HRbeHOrUP1Dxcr3c6rVkWMBVvBk(Set set) {
    this.f$0 = set;
  }

  @Override
  public final boolean test(Object method) {
    return f$0.contains((com.android.tools.r8.graph.r0) method);
  }
}
