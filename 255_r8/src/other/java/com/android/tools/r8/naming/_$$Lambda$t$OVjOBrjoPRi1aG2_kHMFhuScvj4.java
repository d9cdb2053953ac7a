/*
 * Function bound to a t; apply casts its argument to the a type and returns the result of a static
 * helper on t given the t first.
 */
package com.android.tools.r8.naming;

import java.util.function.Function;

public final class _$$Lambda$t$OVjOBrjoPRi1aG2_kHMFhuScvj4 implements Function {
  public final /* synthetic */ t f$0;

  public /* synthetic */ _$$Lambda$t$OVjOBrjoPRi1aG2_kHMFhuScvj4(t owner) {
    this.f$0 = owner;
  }

  public final Object apply(Object obj) {
    // A value of another type fails the cast before the helper is reached.
    return t._lambda$OVjOBrjoPRi1aG2_kHMFhuScvj4(
        this.f$0, (com.android.tools.r8.s.a.a.a.s.a) obj);
  }
}
