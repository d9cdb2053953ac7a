/*
 * Function holding a Consumer; apply casts its argument to s and returns the result of a static
 * helper on s given the Consumer first.
 */
package com.android.tools.r8.naming;

import java.util.function.Consumer;
import java.util.function.Function;

public final class _$$Lambda$s$iZBRInvBSROmrskmQFqwm_gQ1pk implements Function {
  public final /* synthetic */ Consumer f$0;

  public /* synthetic */ _$$Lambda$s$iZBRInvBSROmrskmQFqwm_gQ1pk(Consumer consumer) {
    this.f$0 = consumer;
  }

  public final Object apply(Object obj) {
    // The Consumer is passed to the helper rather than called here, so whether it runs is up to
    // the helper.
    return s._lambda$iZBRInvBSROmrskmQFqwm_gQ1pk(
        this.f$0, (s) obj);
  }
}
