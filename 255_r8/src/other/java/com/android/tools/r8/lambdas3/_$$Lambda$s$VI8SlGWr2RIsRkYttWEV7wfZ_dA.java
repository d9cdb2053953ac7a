/*
 * Predicate that tests each input, cast to e0, with a static helper of s and the q0 held since
 * construction, returning that helper's boolean.
 */
package com.android.tools.r8.lambdas3;

import com.android.tools.r8.graph.q0;

import java.util.function.Predicate;

public final class _$$Lambda$s$VI8SlGWr2RIsRkYttWEV7wfZ_dA implements Predicate {
  public final q0 f$0;

  public _$$Lambda$s$VI8SlGWr2RIsRkYttWEV7wfZ_dA(q0 classMap) {
    f$0 = classMap;
  }

  @Override public final boolean test(Object p1) {
    return s._lambda$VI8SlGWr2RIsRkYttWEV7wfZ_dA(f$0, (com.android.tools.r8.graph.e0) p1);
  }
}
