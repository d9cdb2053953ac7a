/*
 * Predicate that pairs the captured o0 with each tested o0 and returns the boolean from
 * d._lambda$gnAwY3Q0bH18WudsNyj_dFzGdc4 for that pair.
 */
package com.android.tools.r8.ir.optimize;

import java.util.function.Predicate;

public final class _$$Lambda$d$gnAwY3Q0bH18WudsNyj_dFzGdc4 implements Predicate {
  public final com.android.tools.r8.v.b.o0 f$0;

  public _$$Lambda$d$gnAwY3Q0bH18WudsNyj_dFzGdc4(com.android.tools.r8.v.b.o0 site) {
    this.f$0 = site;
  }

  @Override
  public final boolean test(Object obj) {
    return d._lambda$gnAwY3Q0bH18WudsNyj_dFzGdc4(this.f$0, (com.android.tools.r8.v.b.o0) obj);
  }
}
