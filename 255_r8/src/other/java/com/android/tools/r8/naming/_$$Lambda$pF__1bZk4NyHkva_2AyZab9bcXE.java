/*
 * BiPredicate that casts its pair to q0 and l0 and returns the answer of the b method on a
 * captured C instance.
 */
package com.android.tools.r8.naming;

import com.android.tools.r8.graph.l0;
import com.android.tools.r8.graph.q0;

import java.util.function.BiPredicate;

public final class _$$Lambda$pF__1bZk4NyHkva_2AyZab9bcXE implements BiPredicate {
  public final /* synthetic */ C f$0;

  public /* synthetic */ _$$Lambda$pF__1bZk4NyHkva_2AyZab9bcXE(C target) {
    this.f$0 = target;
  }

  public final boolean test(Object first, Object second) {
    // The first argument must be a q0 and the second an l0, otherwise a cast fails before b is
    // called.
    return this.f$0.b((q0) first, (l0) second);
  }
}
