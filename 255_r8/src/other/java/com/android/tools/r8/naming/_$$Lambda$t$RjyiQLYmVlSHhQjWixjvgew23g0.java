/*
 * BiPredicate holding an r; test casts its pair to q0 and l0 and returns what a static helper on t
 * answers for the r and that pair.
 */
package com.android.tools.r8.naming;

import com.android.tools.r8.graph.l0;
import com.android.tools.r8.graph.q0;

import java.util.function.BiPredicate;

public final class _$$Lambda$t$RjyiQLYmVlSHhQjWixjvgew23g0 implements BiPredicate {
  public final /* synthetic */ r f$0;

  public /* synthetic */ _$$Lambda$t$RjyiQLYmVlSHhQjWixjvgew23g0(r item) {
    this.f$0 = item;
  }

  public final boolean test(Object first, Object second) {
    // A mistyped pair fails its cast before the helper runs, so the predicate never returns false
    // for it.
    return t._lambda$RjyiQLYmVlSHhQjWixjvgew23g0(
        this.f$0, (q0) first, (l0) second);
  }
}
