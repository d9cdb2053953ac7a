/*
 * BiPredicate holding an r; test casts its pair to q0 and l0 and returns the answer of a static
 * helper on t given the r first.
 */
package com.android.tools.r8.naming;

import com.android.tools.r8.graph.l0;
import com.android.tools.r8.graph.q0;

import java.util.function.BiPredicate;

public final class _$$Lambda$t$QWhZW3nyIIUBs65L44dRP5AqzFU implements BiPredicate {
  public final /* synthetic */ r f$0;

  public /* synthetic */ _$$Lambda$t$QWhZW3nyIIUBs65L44dRP5AqzFU(r item) {
    this.f$0 = item;
  }

  public final boolean test(Object first, Object second) {
    // The first argument must be a q0 and the second an l0, otherwise a cast throws
    // ClassCastException.
    return t._lambda$QWhZW3nyIIUBs65L44dRP5AqzFU(
        this.f$0, (q0) first, (l0) second);
  }
}
