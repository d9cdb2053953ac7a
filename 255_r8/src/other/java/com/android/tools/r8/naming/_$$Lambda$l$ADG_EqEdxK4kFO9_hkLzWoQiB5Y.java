/*
 * BiPredicate holding a W; test casts its pair to q0 and K1 and returns the answer of a static
 * helper on l given the W first.
 */
package com.android.tools.r8.naming;

import com.android.tools.r8.graph.K1;
import com.android.tools.r8.graph.q0;

import java.util.function.BiPredicate;

public final class _$$Lambda$l$ADG_EqEdxK4kFO9_hkLzWoQiB5Y implements BiPredicate {
  public final /* synthetic */ W f$0;

  public /* synthetic */ _$$Lambda$l$ADG_EqEdxK4kFO9_hkLzWoQiB5Y(W item) {
    this.f$0 = item;
  }

  public final boolean test(Object first, Object second) {
    // The first argument must be a q0 and the second a K1, otherwise a cast fails with
    // ClassCastException.
    return l._lambda$ADG_EqEdxK4kFO9_hkLzWoQiB5Y(
        this.f$0, (q0) first, (K1) second);
  }
}
