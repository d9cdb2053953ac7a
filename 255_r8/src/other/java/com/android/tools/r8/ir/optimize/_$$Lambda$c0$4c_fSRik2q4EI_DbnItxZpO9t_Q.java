/*
 * Predicate that passes the captured f0, then each tested object cast to f0, to
 * c0._lambda$4c_fSRik2q4EI_DbnItxZpO9t_Q and returns that boolean.
 */
package com.android.tools.r8.ir.optimize;

import java.util.function.Predicate;

public final class _$$Lambda$c0$4c_fSRik2q4EI_DbnItxZpO9t_Q implements Predicate {
  public final com.android.tools.r8.graph.f0 f$0;

  public _$$Lambda$c0$4c_fSRik2q4EI_DbnItxZpO9t_Q(com.android.tools.r8.graph.f0 item) {
    this.f$0 = item;
  }

  @Override
  public final boolean test(Object obj) {
    return c0._lambda$4c_fSRik2q4EI_DbnItxZpO9t_Q(this.f$0, (f0) obj);
  }
}
