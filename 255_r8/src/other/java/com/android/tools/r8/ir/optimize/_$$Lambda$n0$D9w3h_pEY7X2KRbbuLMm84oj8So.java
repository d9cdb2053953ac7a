/*
 * Consumer of c0 that forwards each element, together with the captured n0 and X, to a static
 * method of n0 for its side effects.
 */
package com.android.tools.r8.ir.optimize;

import com.android.tools.r8.lambdas2.X;

import java.util.function.Consumer;

public final class _$$Lambda$n0$D9w3h_pEY7X2KRbbuLMm84oj8So implements Consumer {
  public final n0 f$0;
  public final X f$1;

  public _$$Lambda$n0$D9w3h_pEY7X2KRbbuLMm84oj8So(n0 owner, X source) {
    this.f$0 = owner;
    this.f$1 = source;
  }

  @Override
  public final void accept(Object p1) {
    n0._lambda$D9w3h_pEY7X2KRbbuLMm84oj8So(f$0, f$1, (com.android.tools.r8.graph.c0) p1);
  }
}
