/*
 * Adapts a stored delegate to the g0 interface: forEach hands the caller's consumer straight to
 * the delegate's own forEach, so the delegate decides the order in which elements are visited.
 */
package com.android.tools.r8.ir.optimize;

import java.util.function.Consumer;

public final class _$$Lambda$148doC4FrkbTzj_gZfEi8bBcPCY implements com.android.tools.r8.utils.g0 {
  public final com.android.tools.r8.utils.B1.j f$0;

  public _$$Lambda$148doC4FrkbTzj_gZfEi8bBcPCY(com.android.tools.r8.utils.B1.j delegate) {
    this.f$0 = delegate;
  }

  @Override
  public final void forEach(Consumer consumer) {
    f$0.forEach(consumer);
  }
}
