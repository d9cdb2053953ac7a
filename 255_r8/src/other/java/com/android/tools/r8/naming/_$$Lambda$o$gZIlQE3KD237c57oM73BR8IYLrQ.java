/*
 * Predicate holding an x0; test casts its argument to o0 and returns the answer of a static helper
 * on o given the x0 first.
 */
package com.android.tools.r8.naming;

import com.android.tools.r8.lambdas2.o0;
import com.android.tools.r8.lambdas2.x0;

import java.util.function.Predicate;

public final class _$$Lambda$o$gZIlQE3KD237c57oM73BR8IYLrQ implements Predicate {
  public final /* synthetic */ x0 f$0;

  public /* synthetic */ _$$Lambda$o$gZIlQE3KD237c57oM73BR8IYLrQ(x0 item) {
    this.f$0 = item;
  }

  public final boolean test(Object obj) {
    // A value that is not an o0 fails the cast instead of yielding false.
    return o._lambda$gZIlQE3KD237c57oM73BR8IYLrQ(this.f$0, (o0) obj);
  }
}
