/*
 * Predicate holding a Q0; test casts its argument to o0 and returns the answer of a static helper
 * on p given the Q0 first.
 */
package com.android.tools.r8.naming;

import com.android.tools.r8.lambdas2.Q0;
import com.android.tools.r8.lambdas2.o0;

import java.util.function.Predicate;

public final class _$$Lambda$p$ypjaYgUXR0dQ7WIXNuzHLERq_mo implements Predicate {
  public final /* synthetic */ Q0 f$0;

  public /* synthetic */ _$$Lambda$p$ypjaYgUXR0dQ7WIXNuzHLERq_mo(Q0 item) {
    this.f$0 = item;
  }

  public final boolean test(Object obj) {
    // A value of another type throws ClassCastException rather than returning false.
    return p._lambda$ypjaYgUXR0dQ7WIXNuzHLERq_mo(this.f$0, (o0) obj);
  }
}
