/*
 * BiFunction holding a BiConsumer; apply casts its pair to e0 and s and returns what a static
 * helper on r yields when given the BiConsumer with that pair.
 */
package com.android.tools.r8.naming;

import com.android.tools.r8.graph.e0;

import java.util.function.BiConsumer;
import java.util.function.BiFunction;

public final class _$$Lambda$r$Uq7peL7VZA0jt6fvuj7n116f5KY implements BiFunction {
  public final /* synthetic */ BiConsumer f$0;

  public /* synthetic */ _$$Lambda$r$Uq7peL7VZA0jt6fvuj7n116f5KY(BiConsumer biConsumer) {
    this.f$0 = biConsumer;
  }

  public final Object apply(Object first, Object second) {
    // The captured BiConsumer is handed to the helper rather than invoked here, so whether it runs
    // is up to the helper.
    return r._lambda$Uq7peL7VZA0jt6fvuj7n116f5KY(
        this.f$0, (e0) first, (s) second);
  }
}
