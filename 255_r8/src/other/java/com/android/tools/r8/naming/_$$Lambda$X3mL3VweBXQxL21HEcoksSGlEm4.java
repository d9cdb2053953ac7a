/*
 * Predicate testing whether a captured Set contains the given String.
 */
package com.android.tools.r8.naming;

import java.util.Set;
import java.util.function.Predicate;

public final class _$$Lambda$X3mL3VweBXQxL21HEcoksSGlEm4 implements Predicate {
  public final /* synthetic */ Set f$0;

  public /* synthetic */ _$$Lambda$X3mL3VweBXQxL21HEcoksSGlEm4(Set set) {
    this.f$0 = set;
  }

  public final boolean test(Object obj) {
    // A non-String argument throws ClassCastException rather than returning false.
    return this.f$0.contains((String) obj);
  }
}
