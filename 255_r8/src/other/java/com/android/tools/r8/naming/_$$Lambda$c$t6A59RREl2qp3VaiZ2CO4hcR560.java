/*
 * Predicate bound to a c; test casts its argument to String and returns the answer of a static
 * helper on c given the c and that string.
 */
package com.android.tools.r8.naming;

import java.util.function.Predicate;

public final class _$$Lambda$c$t6A59RREl2qp3VaiZ2CO4hcR560 implements Predicate {
  public final /* synthetic */ c f$0;

  public /* synthetic */ _$$Lambda$c$t6A59RREl2qp3VaiZ2CO4hcR560(c owner) {
    this.f$0 = owner;
  }

  public final boolean test(Object obj) {
    return c._lambda$t6A59RREl2qp3VaiZ2CO4hcR560(this.f$0, (String) obj);
  }
}
