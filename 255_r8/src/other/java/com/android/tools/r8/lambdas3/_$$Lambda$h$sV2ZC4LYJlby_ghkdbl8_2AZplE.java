/*
 * Predicate that tests each input, cast to graph.B, with a static helper of h and the h held since
 * construction; the helper's boolean is returned.
 */
package com.android.tools.r8.lambdas3;

import java.util.function.Predicate;

public final class _$$Lambda$h$sV2ZC4LYJlby_ghkdbl8_2AZplE implements Predicate {
  public final h f$0;

  public _$$Lambda$h$sV2ZC4LYJlby_ghkdbl8_2AZplE(h owner) {
    f$0 = owner;
  }

  @Override public final boolean test(Object p1) {
    return h._lambda$sV2ZC4LYJlby_ghkdbl8_2AZplE(f$0, (com.android.tools.r8.graph.B) p1);
  }
}
