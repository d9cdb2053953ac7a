/*
 * Function that casts each input to graph.f0, hands it to method c of the captured f$0, and
 * returns whatever that call returns.
 */
package com.android.tools.r8.ir.optimize;

import java.util.function.Function;

public final class _$$Lambda$_5TsS4nosiohqH7PEEqNb1zHlX0 implements Function {
  public final com.android.tools.r8.shaking.f f$0;

  public _$$Lambda$_5TsS4nosiohqH7PEEqNb1zHlX0(com.android.tools.r8.shaking.f enqueuer) {
    this.f$0 = enqueuer;
  }

  @Override
  public final Object apply(Object obj) {
    // An input that is not an f0 fails the cast before c is reached.
    return this.f$0.c((com.android.tools.r8.graph.f0) obj);
  }
}
