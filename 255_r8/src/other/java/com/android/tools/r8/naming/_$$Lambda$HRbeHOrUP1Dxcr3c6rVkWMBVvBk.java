/*
 * Membership test over a captured Set: test casts its argument to r0 and reports whether the set
 * contains it.
 */
package com.android.tools.r8.naming;

import com.android.tools.r8.graph.r0;

import java.util.Set;
import java.util.function.Predicate;

public final class _$$Lambda$HRbeHOrUP1Dxcr3c6rVkWMBVvBk implements Predicate {
  public final /* synthetic */ Set f$0;

  public /* synthetic */ _$$Lambda$HRbeHOrUP1Dxcr3c6rVkWMBVvBk(Set set) {
    this.f$0 = set;
  }

  public final boolean test(Object obj) {
    // The answer follows the set's own equality, and later changes to the set are seen here since
    // only the reference is stored.
    return this.f$0.contains((r0) obj);
  }
}
